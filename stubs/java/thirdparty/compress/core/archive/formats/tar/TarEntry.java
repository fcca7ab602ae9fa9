package thirdparty.compress.core.archive.formats.tar;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

import java.io.File;

/**
 * Stand-in for the renamed tar entry the code imports: commons-compress' TarArchiveEntry.
 */
public class TarEntry extends TarArchiveEntry {

    public TarEntry(File file, String name) {
        super(file, name);
    }

    public TarEntry(String name) {
        super(name);
    }
}
