/*
 * Rebuilds files sent as binary packets in the public Downloads directory, keeping open files by
 * packet header in a concurrent map. handleChunk looks up or opens the file through
 * getOrCreateDump and writes each data packet. On type 65535 or above it closes the file and calls
 * sendDownloadInfo. A type 0 packet starts the file over, discarding any open file of the same
 * name, and discardAll drops every unfinished one.
 */
package acs.client.sdk.rtsa;

import android.os.Environment;

import com.cylara.utils.DumpFile;
import com.cylara.utils.Log2;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages incoming file downloads as binary packet chunks.
 */
abstract class FileDownloadManager {
    final String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    final Map<String, DumpFile> downloads = new ConcurrentHashMap<>();

    private DumpFile getOrCreateDump(StreamMessages.BinaryPacket pkt) {
        DumpFile dump = downloads.get(pkt.header);
        // A packet of nonzero type for a name with no open file gets null back, so handleChunk
        // drops it.
        if (dump != null && pkt.type == 0) {
            downloads.remove(pkt.header);
            dump.close();
            Log2.warn("FileDownloader", "discardFile: " + getFilePath(pkt.header));
            dump = null;
        }
        if (dump == null && pkt.type == 0) {
            // A name that resolves outside downloadDir, e.g. "../x", is rejected before any file
            // is opened.
            if (!isInsideDownloadDir(pkt.header)) {
                Log2.warn("FileDownloader", "rejectFile: " + pkt.header);
                return null;
            }
            dump = new DumpFile();
            dump.startDump(new File(downloadDir), pkt.header, -1);
            downloads.put(pkt.header, dump);
        }
        return dump;
    }

    private String getFilePath(String fileName) {
        return downloadDir + File.separator + fileName;
    }

    private boolean isInsideDownloadDir(String fileName) {
        try {
            String base = new File(downloadDir).getCanonicalPath();
            String target = new File(base, fileName).getCanonicalPath();
            // Requiring the trailing separator rejects the directory itself and sibling paths such
            // as "Download2/f" that share its prefix.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    abstract void sendDownloadInfo(String filePath, String meta);

    void discardAll() {
        for (Map.Entry<String, DumpFile> entry : downloads.entrySet()) {
            entry.getValue().close();
            Log2.warn("FileDownloader", "discardFile: " + getFilePath(entry.getKey()));
        }
        downloads.clear();
    }

    void handleChunk(StreamMessages.BinaryPacket pkt) {
        DumpFile dump = getOrCreateDump(pkt);
        if (dump == null) return;
        if (pkt.type >= 65535) {
            downloads.remove(pkt.header);
            dump.close();
            sendDownloadInfo(getFilePath(pkt.header), pkt.extra);
        } else {
            // Type 0 packets land here too, so their buffer is written as the file's first data.
            dump.write(pkt.buffer);
        }
    }
}
