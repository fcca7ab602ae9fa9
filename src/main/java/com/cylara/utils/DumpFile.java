package com.cylara.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Writes buffers to a file: a debug dump of a stream, or a file received in chunks. With a
 * maxFps above 0, at most that many buffers a second are written.
 */
public class DumpFile {
    private static final String TAG = "DumpFile";

    private FileChannel channel;
    private int maxFps;
    private long windowStart;
    private int windowCount;

    public synchronized boolean isOpen() {
        return channel != null;
    }

    /**
     * Dumps into the app's external files directory, or its files directory when there is none.
     */
    public boolean startDump(String name, int maxFps) {
        Context context = AppInitializer.getContext();
        File dir = context.getExternalFilesDir(null);
        return startDump(dir != null ? dir : context.getFilesDir(), name, maxFps);
    }

    public synchronized boolean startDump(File dir, String name, int maxFps) {
        close();
        try {
            dir.mkdirs();
            channel = new FileOutputStream(new File(dir, name)).getChannel();
            this.maxFps = maxFps;
            windowStart = 0;
            windowCount = 0;
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "startDump " + name + ": " + e);
            return false;
        }
    }

    /**
     * Writes the buffer's remaining bytes; its position is left as it was.
     */
    public synchronized void write(ByteBuffer data) {
        if (channel == null) {
            return;
        }
        if (maxFps > 0) {
            long now = System.currentTimeMillis();
            if (now - windowStart >= 1000) {
                windowStart = now;
                windowCount = 0;
            }
            if (++windowCount > maxFps) {
                return;
            }
        }
        try {
            ByteBuffer view = data.duplicate();
            while (view.hasRemaining()) {
                channel.write(view);
            }
        } catch (IOException e) {
            Logger.error(TAG, "write: " + e);
            close();
        }
    }

    public synchronized void close() {
        FileUtils.closeQuietly(channel);
        channel = null;
    }
}
