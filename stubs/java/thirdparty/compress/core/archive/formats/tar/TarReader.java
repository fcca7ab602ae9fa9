package thirdparty.compress.core.archive.formats.tar;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the renamed tar reader the code imports: hands on to commons-compress'
 * TarArchiveInputStream; reading from it reads the current entry.
 */
public class TarReader extends TarArchiveInputStream {

    public TarReader(InputStream in) {
        super(in);
    }

    /**
     * Null after the last entry.
     */
    public TarEntry nextEntry() throws IOException {
        TarArchiveEntry entry = getNextEntry();
        if (entry == null) {
            return null;
        }
        String name = entry.getName();
        return new TarEntry(entry.isDirectory() && !name.endsWith("/") ? name + "/" : name);
    }
}
