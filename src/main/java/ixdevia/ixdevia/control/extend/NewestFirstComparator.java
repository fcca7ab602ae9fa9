package ixdevia.ixdevia.control.extend;

import java.io.File;
import java.util.Comparator;

/**
 * Newest log first, by modification time, so the first entries are the ones to keep.
 */
class NewestFirstComparator implements Comparator<File> {

    @Override
    public int compare(File a, File b) {
        return Long.compare(b.lastModified(), a.lastModified());
    }
}
