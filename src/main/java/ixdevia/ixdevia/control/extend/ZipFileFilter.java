package ixdevia.ixdevia.control.extend;

import java.io.File;
import java.io.FileFilter;

/**
 * Selects what LogcatHelper deletes besides the capture files: zips it made earlier with zipLogs.
 */
class ZipFileFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        return file.isFile() && file.getName().endsWith(".zip");
    }
}
