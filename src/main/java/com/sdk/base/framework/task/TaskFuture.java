package com.sdk.base.framework.task;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * When the work ends without having run (cancelled before it started), a null result is posted
 * instead.
 */
class TaskFuture<Result> extends FutureTask<Result> {
    final BackgroundTask task;

    TaskFuture(BackgroundTask task, WorkerRunnable<?, Result> worker) {
        super(worker);
        this.task = task;
    }

    @Override
    protected void done() {
        try {
            BackgroundTask.postResultIfNotInvoked(task, get());
        } catch (CancellationException | InterruptedException e) {
            BackgroundTask.postResultIfNotInvoked(task, null);
        } catch (ExecutionException e) {
            throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
        }
    }
}
