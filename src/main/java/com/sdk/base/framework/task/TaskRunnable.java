package com.sdk.base.framework.task;

import android.os.Process;

import java.util.concurrent.FutureTask;

/**
 * Runs a task's future on a pool thread at the given thread priority.
 */
class TaskRunnable implements Runnable {
    final int priority;
    final FutureTask future;

    TaskRunnable(int priority, FutureTask future) {
        this.priority = priority;
        this.future = future;
    }

    @Override
    public void run() {
        Process.setThreadPriority(priority);
        future.run();
    }
}
