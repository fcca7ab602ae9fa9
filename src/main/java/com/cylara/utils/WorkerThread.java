/*
 * HandlerThread for a BackgroundWorker that calls owner.onLooperReady on this thread before its
 * loop starts, and owner.onLooperExit after the looper quits.
 */
package com.cylara.utils;

import android.os.HandlerThread;

class WorkerThread extends HandlerThread
{
    final BackgroundWorker owner;

    WorkerThread(BackgroundWorker owner, String name)
    {
        super(name);

        this.owner = owner;
    }
    
    @Override
    protected void onLooperPrepared()
    {
        owner.onLooperReady();
    }

    @Override
    public void run()
    {
        Log2.info(owner.tag, "[HandlerThread] run.");

        // Blocks in the looper's loop until the looper is quit.
        super.run();
        
        owner.onLooperExit();
    }
}
