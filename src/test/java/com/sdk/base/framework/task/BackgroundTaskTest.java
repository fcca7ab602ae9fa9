/*
 * Runs a BackgroundTask subclass under Robolectric and records, for each callback, whether it ran
 * on the main looper. The work should run off the main looper and the progress should run on it. A
 * second execute on the same task must throw IllegalStateException with a message.
 */
package com.sdk.base.framework.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The AsyncTask-like runner: work on a pool thread, progress on the main thread, one run only. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {

    static final class Counting extends BackgroundTask<Integer, Integer, Integer> {
        final List<String> seen = new CopyOnWriteArrayList<>();

        @Override
        protected Integer doInBackground(Integer... params) {
            // Appends "work false" when doInBackground runs off the main looper, which is the only
            // entry the assertion accepts.
            seen.add("work " + (Looper.myLooper() == Looper.getMainLooper()));
            // Publishes the input plus one, so execute(20) should deliver "progress 21" on the
            // main thread, while the returned value is 40.
            publishProgress(params[0] + 1);
            return params[0] * 2;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            seen.add("progress " + values[0] + " " + (Looper.myLooper() == Looper.getMainLooper()));
        }
    }

    @Test
    public void runsOnAPoolThreadReportsProgressOnTheMainThreadAndRunsOnce() throws Exception {
        Counting task = new Counting();
        task.execute(20);
        long end = System.currentTimeMillis() + 20_000;
        // Polls for up to 20 s. The pool thread adds the work entry by itself, but the progress
        // callback runs only when the test idles the paused main looper.
        while (task.seen.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(List.of("work false", "progress 21 true"), task.seen);
        try {
            // The task has already run once, so a second execute must throw before doing any work.
            task.execute(1);
            fail("executed twice");
        } catch (IllegalStateException expected) {
            assertNotEquals(null, expected.getMessage());
        }
    }
}
