/*
 * Runs a media component's message handling on its own HandlerThread, with the subclass receiving
 * each message through Handler.Callback on that thread. open starts the thread and binds a Handler
 * to its looper once, and every send path goes through sendMessageDelayed, which keeps at most one
 * pending message per `what`. quit clears the queue, stops and joins the thread, then resets both
 * references so a later open can start afresh. Sends and hasMessage made before open or after quit
 * do nothing or return false.
 */
package com.cylara.acsdk.media;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.cylara.acsdk.core.Clock;
import com.cylara.utils.Log2;

/**
 * Handles this filter's messages on its own HandlerThread.
 */
@SuppressWarnings("all")
public abstract class HandlerMediaComponent extends BaseMediaComponent implements Handler.Callback
{

    /**
     * Set together in open and cleared together in quit, so both are null or both are set, except
     * briefly during quit.
     */
    private HandlerThread handlerThread;
    private Handler handler;

    public HandlerMediaComponent(String tag, int type, FilterListener next)
    {
        super(tag, type, next);
    }

    protected final Handler getHandler()
    {
        return handler;
    }

    public final void sendEmptyMessage(int what)
    {
        // Goes through the same path as other sends, so it replaces any pending message with the
        // same `what`.
        sendMessageDelayed(Message.obtain(null, what), 0);
    }

    protected final void sendEmptyMessageDelayed(int what, long time)
    {
        sendMessageDelayed(Message.obtain(null, what), time);
    }

    @Override
    public void open(Bundle bundle)
    {
        super.open(bundle);
        // A second open while the thread exists reuses it; after quit the null check lets open
        // build a new thread.
        if (handlerThread == null) {
            handlerThread = new CheckedThread(this, tag);
            handlerThread.start();
            // HandlerThread.getLooper blocks until the thread's looper is ready, and passing
            // `this` routes every message to this component's handleMessage on that thread.
            handler = new Handler(handlerThread.getLooper(), this);
        }
    }

    protected abstract void onFrameIn();

    protected abstract void onFrameOut();

    @Override
    public void interrupt()
    {
        super.interrupt();
        if (handlerThread != null) {
            Log2.info(tag, logPrefix + "[HandlerThread] interrupt.");
            // Only sets the thread's interrupt flag; the looper keeps running until quit.
            handlerThread.interrupt();
        }
    }

    protected final boolean hasMessage(int what)
    {
        // Both are read once, since quit clears handlerThread before handler.
        Handler h = handler;
        HandlerThread t = handlerThread;
        return h != null && t != null && t.isAlive() && h.hasMessages(what);
    }

    @Override
    public void quit()
    {
        if (handlerThread != null) {
            try {
                stopped = true;
                long join_ms = Clock.now();
                Log2.info(tag, logPrefix + "[HandlerThread] quit.");
                // Pending work is dropped before quitting so queued messages don't run during
                // shutdown; the second removal after join clears anything queued in between.
                handler.removeCallbacksAndMessages(null);
                handlerThread.quit();
                handlerThread.interrupt();
                handlerThread.join();
                handler.removeCallbacksAndMessages(null);
                join_ms = Clock.now() - join_ms;
                Log2.info(tag, logPrefix + "[HandlerThread] exit. t=" + join_ms);
            } catch (Exception e) {
                // the thread references are cleared below either way
                return;
            } finally {
                handlerThread = null;
                handler = null;
            }
        }
    }

    protected final void sendMessageDelayed(Message msg, long time)
    {
        Handler h = handler;
        HandlerThread t = handlerThread;
        // Guards against sends before open, after quit or after the thread has died; in those
        // cases the message is silently dropped.
        if (h != null && t != null && t.isAlive()) {
            // Removing the same `what` first means a later send replaces an earlier one: sending
            // what=3 with 500 ms delay and then what=3 with 0 leaves only the immediate message.
            h.removeMessages(msg.what);
            h.sendMessageDelayed(msg, time);
        }
    }

    public final void sendMessage(Message msg)
    {
        sendMessageDelayed(msg, 0);
    }
}
