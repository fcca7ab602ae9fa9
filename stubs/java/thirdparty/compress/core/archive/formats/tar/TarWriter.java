package thirdparty.compress.core.archive.formats.tar;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Stand-in for the renamed tar writer the code imports: hands on to commons-compress'
 * TarArchiveOutputStream. The modes keep their numbers (long-file mode, big-number mode, PAX
 * headers for non-ASCII names).
 */
public class TarWriter extends TarArchiveOutputStream {

    public TarWriter(OutputStream out) {
        super(out);
    }

    public void setFileMode(int mode) {
        setLongFileMode(mode);
    }

    public void setDigitMode(int mode) {
        setBigNumberMode(mode);
    }

    public void setStreamMode(boolean paxHeaders) {
        setAddPaxHeadersForNonAsciiNames(paxHeaders);
    }

    public void putEntry(TarEntry entry) throws IOException {
        putArchiveEntry(entry);
    }

    public void closeEntry() throws IOException {
        closeArchiveEntry();
    }

    @Override
    public void close() {
        try {
            super.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
