package com.cylara.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The shared background pool for short tasks. A task that fails is logged; the pool and the
 * process go on.
 */
public class AsyncExecutor implements Executor {
    private static final String TAG = "AsyncExecutor";
    private static final AsyncExecutor instance = new AsyncExecutor();
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public static AsyncExecutor getInstance() {
        return instance;
    }

    public static Executor getExecutor() {
        return instance;
    }

    @Override
    public void execute(Runnable task) {
        pool.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                Logger.error(TAG, task + " failed: " + e);
            }
        });
    }

    public Future<?> submit(Runnable task) {
        return pool.submit(task);
    }
}
