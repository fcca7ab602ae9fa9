/*
 * Runs a subclass's doInBackground on a shared static executor and reports back through a shared
 * static handler, posting code 1 for a result and code 2 for progress, each wrapped with its task.
 * A task runs once: execute stores the params in the worker and submits the future. Cancelling
 * sets a flag that stops later progress posts.
 */
package com.sdk.base.framework.task;

import com.cylara.utils.TaskExecutor;
import com.sdk.base.framework.config.SdkConfig;

import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BackgroundTask<Params, Progress, Result> {

    /**
     * Shared by every task; each message carries its task in a TaskResult.
     */
    private static final TaskHandler sHandler = new TaskHandler((byte) 0);

    private static Executor sExecutor = new TaskExecutor();

    final    AtomicBoolean  mCancelled = new AtomicBoolean();
    /**
     * While set, postResultIfNotInvoked posts nothing.
     */
    final    AtomicBoolean  mTaskInvoked = new AtomicBoolean();
    /**
     * Once set, a second execute call throws.
     */
    private  volatile boolean       mExecuted = false;
    protected Boolean mStatus = SdkConfig.status;
    private final WorkerRunnable<Params, Result> mWorker = new BackgroundWorker(this);
    private  final   FutureTask<Result>         mFuture = new TaskFuture(this, mWorker);


    public void cancel() {
        cancel(true);
    }

    // Accessor for the worker and future helpers
    static Object postResult(BackgroundTask task, Object result) {
        return task.postResult(result);
    }

    private Result postResult(Result result) {
        // Code 1 marks a final result for the handler.
        sHandler.obtainMessage(1, new TaskResult(this, result)).sendToTarget();
        return result;
    }

    // Posts the result only when the worker never ran
    static void postResultIfNotInvoked(BackgroundTask task, Object result) {
        if (!task.mTaskInvoked.get()) {
            task.postResult(result);
        }
    }

    static void finish(BackgroundTask task, Object result) {
        task.mCancelled.get();
    }

    protected abstract Result doInBackground(Params... params);

    protected void onProgressUpdate(Progress... values) {
    }

    // Always interrupts the running task, whatever the flag says
    public final boolean cancel(boolean mayInterrupt) {
        // The flag is set first, so publishProgress stops posting even when the future cancel
        // returns false.
        this.mCancelled.set(true);
        return this.mFuture.cancel(true);
    }

    public final boolean isCancelled() {
        return this.mCancelled.get();
    }

    public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
        Executor executor = sExecutor;
        if(this.mExecuted) {
            throw new IllegalStateException("Cannot execute task: the task is already executed.");
        } else {
            this.mExecuted = true;
            // Params must be in the worker before submission, because the worker reads them when
            // it runs.
            this.mWorker.params = params;
            executor.execute(new TaskRunnable(0, this.mFuture));
            return this;
        }
    }

    protected final void publishProgress(Progress... values) {
        if(!this.mCancelled.get()) {
            // Code 2 marks progress; after cancel, nothing is posted.
            sHandler.obtainMessage(2, new TaskResult(this, values)).sendToTarget();
        }
    }

}
