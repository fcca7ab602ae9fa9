/*
 * Runs ExpiredTimer on a customised launch bundle with maxTrialTime 3 and watches the recorded
 * callbacks. After 2 s of main-looper time there is still no onFailure. After 4 s in total there
 * is exactly one, with code 5021006. The same bundle also goes into RequestFactory, and
 * PlayerEventHub is recycled first.
 */
package com.zallevan.client.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.request.RequestFactory;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpiredTimerTest {

    @Test
    public void trialEndsTheSessionWhenItsTimeRunsOut() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        CloudAppClient.init(RuntimeEnvironment.getApplication(), RecordingCallback.of(
                (method, args) -> calls.add(method + (args == null ? "" : ":" + args[0]))));
        PlayerEventHub.recycle();
        Bundle bundle = new Bundle();
        bundle.putString("userPhoneId", "phone-1");
        bundle.putBoolean("customize", true);
        bundle.putInt("maxTrialTime", 3);
        RequestFactory.getRequest().putBundle(bundle);

        ExpiredTimer.getInstance().start(bundle);
        // Two seconds is under the limit of 3, so no failure may have been reported yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(calls.toString(), calls.stream().noneMatch(c -> c.startsWith("onFailure")));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // At 4 s the limit of 3 has passed, and the filter must find exactly one onFailure, with
        // 5021006.
        assertEquals(List.of("onFailure:5021006"), calls.stream().filter(c -> c.startsWith("onFailure")).toList());
    }
}
