/*
 * Writes formatted log lines to a file on a dedicated handler thread. The constructor opens the
 * file and starts the thread and its handler only if opening succeeded, so a failed open turns
 * every log call into a no-op. Each level method formats the line on the caller's thread and posts
 * it. handleMessage then writes it, optionally encrypted and Base64-encoded, counts the bytes and
 * flushes periodically. Once maxSize is exceeded, it stops the thread and drops the stream.
 */
package com.cylara.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;

public class FileLogger implements ILog, Handler.Callback
{
    private static final byte[] NEWLINE = "\n".getBytes();

    static
    {
        StringUtils.offsetBytesToString(new byte[]
        {
            41, 37, 59, 15, 45, 35, 42, 15, 56, 43, 43, 51, 29, 48, 73, 68, 76, 73, 86, 71
        });
    }
    
    private final int pid = android.os.Process.myPid();
    /**
     * SimpleDateFormat is not thread-safe, and callers may log from any thread, so postLine
     * formats under a lock on this instance.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    /**
     * A value of zero or less disables the size limit.
     */
    private final long maxSize;
    private final Cipher cipher;
    private final HandlerThread thread;

    private Handler handler;
    private OutputStream stream;
    /**
     * When a cipher is set, this counts the Base64 bytes without the trailing newline.
     */
    private long bytesWritten;
    private long writeCount;
    
    public FileLogger(String path, long maxSize, Cipher cipher)
    {
        this.maxSize = maxSize;
        this.cipher = cipher;
        this.thread = new HandlerThread("LogFile");
        
        stream = openFile(path);
        if (stream != null)
        {
            thread.start();

            handler = new Handler(thread.getLooper(), this);
        }
    }
    
    private OutputStream openFile(String path)
    {
        try
        {
            File file = new File(path);
            // Any earlier log at this path is removed, so each logger starts a new file.
            file.delete();
            return new FileOutputStream(file);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    private void postLine(String level, String tag, String msg) 
    {
        // The stream is null when opening failed or after the size limit stopped logging.
        if (handler == null || stream == null)
        {
            return;
        }
        
        String time;
        synchronized (dateFormat)
        {
            time = dateFormat.format(new Date());
        }
        // The tid is the calling thread's, because formatting happens before the line is handed to
        // the logger thread.
        String line = String.format("%s %d %d %s %s: %s\n", time, 
                pid, android.os.Process.myTid(), level, tag, msg);
        
        handler.sendMessage(Message.obtain(null, 1, line));
    }
    
    @Override
    public void debug(String tag, String info)
    {
        postLine("D", tag, info);
    }

    @Override
    public void error(String tag, String info)
    {
        postLine("E", tag, info);
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        try
        {
            if (stream != null)
            {
                byte[] buffer = ((String)msg.obj).getBytes();
                if (cipher == null)
                {
                    stream.write(buffer);
                }
                else
                {
                    // Each line is encrypted on its own with doFinal, so every line becomes a
                    // separate Base64 record ended by NEWLINE.
                    buffer = cipher.doFinal(buffer);
                    buffer = Base64.encode(buffer, Base64.NO_WRAP);
                    stream.write(buffer);
                    stream.write(NEWLINE);
                }
                bytesWritten += buffer.length;

                // The line that crosses the limit has already been written. Nulling the stream
                // makes postLine drop every later line.
                if (maxSize > 0 && bytesWritten > maxSize)
                {
                    // stop the file log.
                    thread.quit();
                    
                    FileUtils.closeQuietly(stream);

                    stream = null;
                }

                // The low four bits are zero when the count reaches 16, 32 and so on; resetting to
                // 0 makes this a flush after every 16 writes.
                if (stream != null && (++writeCount & 0xF) == 0)
                {
                    writeCount = 0;
                    stream.flush();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return true;
    }
    
    @Override
    public void info(String tag, String info)
    {
        postLine("I", tag, info);
    }

    @Override
    public void warn(String tag, String info)
    {
        postLine("W", tag, info);
    }
}
