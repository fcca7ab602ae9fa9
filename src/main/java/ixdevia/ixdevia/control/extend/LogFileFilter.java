package ixdevia.ixdevia.control.extend;

import java.io.File;
import java.io.FileFilter;

/**
 * Matches the capture files that LogcatHelper names c_<MM-dd_HH-mm-ss>.txt.
 */
class LogFileFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        String name = file.getName();
        return file.isFile() && name.startsWith("c_") && name.endsWith(".txt");
    }
}
