package cloudsdk.core.transfer;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Sends files in slices over a binary channel (send(ByteBuffer), replies through dispatch). Frames
 * are big-endian: a u16 code, the task key (u8 length + UTF-8), then
 * <ul>
 * <li>1 START: file size (i64), file name (u16 length + UTF-8), meta JSON (u32 length + UTF-8)</li>
 * <li>2 DATA: offset (i64), the slice's bytes to the end of the frame</li>
 * <li>3 END, 4 CANCEL: nothing more</li>
 * <li>0x8001 ACK from the server: bytes it holds (i64); the next slice starts there</li>
 * <li>0x8002 DONE from the server: the file is complete</li>
 * <li>0x8003 FAIL from the server: reason (i32), message (UTF-8 to the end)</li>
 * </ul>
 * A task with no reply within its timeout fails. A failed task's key is kept for maxCacheAgeMs:
 * starting the same file with the same meta again reuses the key, and the server's ACK to START
 * resumes the upload where it stopped. The results come through onSendProgress (fraction done,
 * total bytes), onSendCancel (the transfer is done) and onSendEnd (it failed).
 */
public class FileUploader {
    static final short START = 1, DATA = 2, END = 3, CANCEL = 4;
    static final short ACK = (short) 0x8001, DONE = (short) 0x8002, FAIL = (short) 0x8003;
    private static final int SLICE = 64 * 1024;

    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    private final Map<String, Task> failed = new ConcurrentHashMap<>();
    private final long maxCacheAgeMs;
    private final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor();

    static final class Task {
        String key, path, pkgName, meta;
        long size, lastReply, failedAt;
        int timeoutMs;
    }

    /**
     * The resume cache is kept in memory; dataFolder may be null.
     */
    public FileUploader(Context context, File dataFolder, long linkCheckIntervalMs, long maxCacheAgeMs) {
        this.maxCacheAgeMs = maxCacheAgeMs;
        watchdog.scheduleWithFixedDelay(this::checkTimeouts, linkCheckIntervalMs, linkCheckIntervalMs, TimeUnit.MILLISECONDS);
    }

    public boolean send(ByteBuffer buffer) {
        return false;
    }

    public void onSendCancel(String key, String pkgName, String message) {
    }

    public void onSendEnd(String key, String filePath, long reason, String message, Exception exception) {
    }

    public void onSendProgress(String key, String pkgName, float progress, float total) {
    }

    public static boolean isResponseCode(short code) {
        return code == ACK || code == DONE || code == FAIL;
    }

    /**
     * Returns the task key the results are reported under.
     */
    public String startUpload(String path, JSONObject meta, int timeoutMs) throws IOException {
        File file = new File(path);
        if (!file.isFile()) {
            throw new FileNotFoundException(path);
        }
        Task task = failed.remove(path + meta);
        if (task == null || System.currentTimeMillis() - task.failedAt > maxCacheAgeMs) {
            task = new Task();
            task.key = UUID.randomUUID().toString().replace("-", "");
        }
        task.path = path;
        task.meta = meta.toString();
        task.pkgName = meta.optString("pkgName");
        task.size = file.length();
        task.timeoutMs = timeoutMs;
        task.lastReply = System.currentTimeMillis();
        tasks.put(task.key, task);
        byte[] name = file.getName().getBytes(StandardCharsets.UTF_8);
        byte[] json = task.meta.getBytes(StandardCharsets.UTF_8);
        send(frame(START, task.key, 14 + name.length + json.length).putLong(task.size)
                .putShort((short) name.length).put(name).putInt(json.length).put(json).flip());
        return task.key;
    }

    public void dispatch(ByteBuffer in) {
        short code = in.getShort();
        byte[] key = new byte[in.get() & 0xFF];
        in.get(key);
        Task task = tasks.get(new String(key, StandardCharsets.UTF_8));
        if (task == null) {
            return;
        }
        task.lastReply = System.currentTimeMillis();
        try {
            if (code == ACK) {
                long received = in.getLong();
                if (received < task.size) {
                    onSendProgress(task.key, task.pkgName, (float) received / task.size, task.size);
                    sendSlice(task, received);
                } else {
                    send(frame(END, task.key, 0).flip());
                }
            } else if (code == DONE) {
                tasks.remove(task.key);
                onSendCancel(task.key, task.pkgName, "");
            } else if (code == FAIL) {
                int reason = in.getInt();
                byte[] message = new byte[in.remaining()];
                in.get(message);
                fail(task, reason, new String(message, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            fail(task, -2, e.toString());
        }
    }

    public void cancelUpload(String key) {
        if (tasks.remove(key) != null) {
            send(frame(CANCEL, key, 0).flip());
        }
    }

    public void releaseAll() {
        tasks.clear();
        failed.clear();
        watchdog.shutdownNow();
    }

    private void sendSlice(Task task, long offset) throws IOException {
        byte[] slice = new byte[(int) Math.min(SLICE, task.size - offset)];
        try (RandomAccessFile file = new RandomAccessFile(task.path, "r")) {
            file.seek(offset);
            file.readFully(slice);
        }
        send(frame(DATA, task.key, 8 + slice.length).putLong(offset).put(slice).flip());
    }

    private void checkTimeouts() {
        long now = System.currentTimeMillis();
        for (Task task : tasks.values()) {
            if (now - task.lastReply > task.timeoutMs) {
                fail(task, -1, "no reply within " + task.timeoutMs + " ms");
            }
        }
    }

    private void fail(Task task, long reason, String message) {
        if (tasks.remove(task.key) == null) {
            return;
        }
        task.failedAt = System.currentTimeMillis();
        failed.put(task.path + task.meta, task);
        onSendEnd(task.key, task.path, reason, message, new IOException(message));
    }

    private static ByteBuffer frame(short code, String key, int length) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(3 + k.length + length).putShort(code).put((byte) k.length).put(k);
    }
}
