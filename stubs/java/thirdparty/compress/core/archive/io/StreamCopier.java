package thirdparty.compress.core.archive.io;

import org.apache.commons.compress.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the renamed stream copy helper the code imports: commons-compress' IOUtils.copy.
 */
public final class StreamCopier {

    public static long copy(InputStream in, OutputStream out) throws IOException {
        return IOUtils.copy(in, out);
    }
}
