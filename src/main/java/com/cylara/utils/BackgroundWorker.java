package com.cylara.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

public abstract class BackgroundWorker implements Handler.Callback
{
    protected final String tag;
    protected Bundle extras;
    
    private Handler handler;
    private HandlerThread thread;
    
    public boolean stopRequested;

    public BackgroundWorker(String tag)
    {
        this.tag = tag;
    }
    
    protected final Handler getHandler()
    {
        return handler;
    }
    
    public void interrupt()
    {
        // The looper keeps running. Subclasses must poll stopRequested or react to the interrupt.
        stopRequested = true;
        
        if (thread != null)
        {
            Log2.info(tag, "[HandlerThread] interrupt.");
            thread.interrupt();
        }
    }

    public void quit()
    {
        if (thread == null)
        {
            return;
        }

        try
        {
            stopRequested = true;

            long start = SystemClock.uptimeMillis();

            Log2.info(tag, "[HandlerThread] quit.");
            // Messages are removed both before quitting and after join, so nothing posted while
            // the thread was stopping stays queued.
            handler.removeCallbacksAndMessages(null);
            thread.quit();
            thread.interrupt();
            // join waits for onLooperExit. Calling quit from the worker thread itself would block
            // forever.
            thread.join();

            handler.removeCallbacksAndMessages(null);

            Log2.info(tag, "[HandlerThread] exit. t=" + (SystemClock.uptimeMillis() - start));
        }
        catch (Exception e)
        {
            // ignore all exception.
        }
        finally
        {
            // Cleared even on failure, so a later start creates a fresh thread.
            thread = null;
            handler = null;
        }
    }

    /**
     * The worker receive this init event.
     */
    protected abstract void onLooperReady();

    /**
     * exiting from looper.
     */
    protected abstract void onLooperExit();

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void onStopped()
    {
    }

    public void start(Bundle extras)
    {
        stopRequested = false;
        
        this.extras = new Bundle(extras);

        // On a running worker, start only replaces extras and clears stopRequested. The existing
        // thread is kept.
        if (thread == null)
        {
            thread = new WorkerThread(this, tag);
            thread.start();

            // getLooper() waits until the thread has prepared its looper.
            handler = new Handler(thread.getLooper(), this);
        }
    }
    
    protected final void sendDelayed(Message msg, long delay)
    {
        Handler h = handler;
        HandlerThread t = thread;
        if (h != null && t != null && t.isAlive())
        {
            // Each what code keeps at most one pending message. A new send replaces any earlier
            // one.
            h.removeMessages(msg.what);
            h.sendMessageDelayed(msg, delay);
        }
    }

    protected final void sendWhatDelayed(int what, long delay)
    {
        sendDelayed(Message.obtain(null, what), delay);
    }
    
    protected final void sendWhat(int what)
    {
        sendDelayed(Message.obtain(null, what), 0);
    }
}
