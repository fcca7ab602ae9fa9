package com.sdk.base.framework.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Delivers on the main thread: message 1 carries a finished task's result, message 2 its
 * progress.
 */
class TaskHandler extends Handler {

    TaskHandler(byte unused) {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        TaskResult result = (TaskResult) msg.obj;
        if (msg.what == 1) {
            BackgroundTask.finish(result.task, result.data[0]);
        } else if (msg.what == 2) {
            result.task.onProgressUpdate(result.data);
        }
    }
}
