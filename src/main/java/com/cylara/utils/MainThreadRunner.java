package com.cylara.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Runs a task on a handler's thread and waits until it is done.
 */
public final class MainThreadRunner {

    public interface InterruptibleRunnable {
        void run();
    }

    private MainThreadRunner() {
    }

    /**
     * On the handler's own thread the task runs at once. If the handler's looper has quit,
     * nothing runs and nothing waits.
     */
    public static void runOnMainThread(Handler handler, Runnable task) {
        if (Looper.myLooper() == handler.getLooper()) {
            task.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        boolean posted = handler.post(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        if (posted) {
            new LatchAwaiter(done).run();
        }
    }
}
