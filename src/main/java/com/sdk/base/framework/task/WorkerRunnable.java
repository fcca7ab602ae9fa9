package com.sdk.base.framework.task;

import java.util.concurrent.Callable;

/**
 * The background half of a task, with the parameters given to execute.
 */
abstract class WorkerRunnable<Params, Result> implements Callable<Result> {
    Params[] params;
}
