/*
 * Runnable that blocks the calling thread until the given latch counts down to zero.
 */
package com.cylara.utils;

import java.util.concurrent.CountDownLatch;

final class LatchAwaiter implements MainThreadRunner.InterruptibleRunnable {
    final CountDownLatch latch;

    LatchAwaiter(CountDownLatch latch) {
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            latch.await();
        } catch (Throwable error) {
            // The throw only satisfies the compiler, since unsafeRethrow never returns: an
            // InterruptedException escapes run unchanged, even though run declares no checked
            // exceptions.
            throw unsafeRethrow(error);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException unsafeRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
