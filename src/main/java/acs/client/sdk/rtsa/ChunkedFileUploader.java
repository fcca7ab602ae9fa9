/*
 * Sends a file as a run of binary packets, handing each encoded chunk to the subclass's onChunk.
 * One packet and one 64 KiB array are reused for every chunk. The packet's type counts chunks up
 * from 0, and a closing packet of type 65535 carries no file data, which is the scheme
 * FileDownloadManager.handleChunk reads.
 */
package acs.client.sdk.rtsa;

import android.os.SystemClock;

import com.cylara.utils.FileUtils;
import com.cylara.utils.Log2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Uploads binary files as a sequence of chunked binary packets.
 */
abstract class ChunkedFileUploader {
    final StreamMessages.BinaryPacket packet = new StreamMessages.BinaryPacket();

    abstract void onChunk(ByteBuffer chunk);

    ChunkedFileUploader(String path, String meta) {
        packet.type = 0;
        packet.header = path;
        packet.extra = meta;
        // Only the last path component travels as payload, e.g. "/a/b/log.txt" gives the bytes of
        // "log.txt" in the default charset.
        packet.payload = new File(path).getName().getBytes();
    }

    private int uploadStream(InputStream stream, byte[] buffer, int intervalMs) throws IOException {
        long t0 = SystemClock.uptimeMillis();
        Log2.info("FileUploader", "submit_begin: " + packet.header);
        int totalBytes = 0;
        packet.buffer = ByteBuffer.wrap(buffer);

        // An empty file skips the loop and sends only the end packet.
        while (stream.available() > 0) {
            packet.encode();
            // File data is read in right after the bytes encode wrote, so those bytes share the 64
            // KiB array, e.g. 20 encoded bytes leave room for 65516 data bytes.
            int dataOffset = packet.buffer.position();
            int bytesRead = stream.read(buffer, dataOffset, buffer.length - dataOffset);
            totalBytes += bytesRead;
            ((Buffer) packet.buffer).position(dataOffset + bytesRead);
            ((Buffer) packet.buffer).flip();
            onChunk(packet.buffer);
            // type doubles as the chunk's sequence number, and the sleep spaces chunks intervalMs
            // apart.
            packet.type++;
            SystemClock.sleep(intervalMs);
        }

        // type 65535 marks the final packet of the file
        packet.type = 65535;
        packet.encode();
        ((Buffer) packet.buffer).flip();
        onChunk(packet.buffer);
        long elapsed = SystemClock.uptimeMillis() - t0;
        Log2.info("FileUploader", "submit_end: " + packet.header + ", " + totalBytes + ", " + packet.extra + ", t=" + elapsed);
        return totalBytes;
    }

    /**
     * Returns the total bytes sent, or -1 when opening or sending throws; the stream is closed
     * either way.
     */
    int uploadFile(int intervalMs) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(packet.header);
            return uploadStream(fis, new byte[64 * 1024], intervalMs);
        } catch (Exception e) {
            Log2.error("FileUploader", e.toString());
        } finally {
            FileUtils.closeQuietly(fis);
        }
        return -1;
    }
}
