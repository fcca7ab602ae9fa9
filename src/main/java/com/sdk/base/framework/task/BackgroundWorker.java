package com.sdk.base.framework.task;

/**
 * Runs doInBackground on the pool thread and posts its result.
 */
class BackgroundWorker<Params, Result> extends WorkerRunnable<Params, Result> {
    final BackgroundTask<Params, ?, Result> task;

    BackgroundWorker(BackgroundTask<Params, ?, Result> task) {
        this.task = task;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Result call() {
        task.mTaskInvoked.set(true);
        return (Result) BackgroundTask.postResult(task, task.doInBackground(params));
    }
}
