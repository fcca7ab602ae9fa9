/*
 * Tests the player's error handling in process, with no server. AcsPlayerService turns native
 * errors into SDK codes for onFailure, or into retries. RetryHelper schedules a retry on the main
 * looper with a delay chosen by error code and caps the number of tries. Rtsa2StreamHelper moves a
 * phone to the box stream after repeated RTSA errors. setUp records each callback as its name plus
 * first argument, recycles PlayerEventHub, stores a phone-1 launch bundle in RequestFactory and
 * marks the service as not stopped. These singletons keep state across calls, so tests recycle,
 * reset and clear the retrying flag between steps.
 */
package com.zallevan.client.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.request.RequestFactory;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.utils.AppInitializer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AcsPlayerServiceTest {

    /** Callback methods the hub called, as "name:arg0". */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        CloudAppClient.init(RuntimeEnvironment.getApplication(), RecordingCallback.of(
                (method, args) -> calls.add(method + (args == null ? "" : ":" + args[0]))));
        AppInitializer.init(RuntimeEnvironment.getApplication());
        PlayerEventHub.recycle();
        RequestFactory.getRequest().putBundle(launch("phone-1"));
        AcsPlayerService.getInstance().setStopped(false);
    }

    private static Bundle launch(String userPhoneId) {
        Bundle bundle = new Bundle();
        bundle.putString("userId", "user-1");
        bundle.putString("userPhoneId", userPhoneId);
        return bundle;
    }

    private static AcsPlayer.AcsArgs args(String msg) {
        AcsPlayer.AcsArgs args = new AcsPlayer.AcsArgs();
        args.msg = msg;
        return args;
    }

    @Test
    public void heartbeatLossRetriesInsteadOfFailing() {
        AcsPlayerService service = AcsPlayerService.getInstance();
        // The error comes first and termination after, and one idle then delivers whatever was
        // posted.
        service.onError(-995, "heartbeat lost");
        service.onTerminated();
        shadowOf(Looper.getMainLooper()).idle();

        // -995 is kept as 5021104 with one retry under way, and neither onFailure nor onTerminated
        // reached the callback.
        assertEquals(5021104, RetryHelper.getInstance().getLastErrorCode());
        assertEquals(1, RetryHelper.getInstance().getRetryCount());
        assertTrue(RetryHelper.getInstance().isRetrying());
        assertTrue(calls.toString(), calls.stream().noneMatch(c -> c.startsWith("onFailure") || c.startsWith("onTerminated")));
    }

    @Test
    public void nativeErrorsReachTheCallbackUnderTheirSdkCodes() {
        // Each pair is a native code and the SDK code onFailure must get. 4242 passes through
        // unchanged.
        int[][] cases = {{-1000, 5021001}, {1001, 5021003}, {1006, 5021002}, {60110015, 5021016}, {4242, 4242}};
        for (int[] c : cases) {
            // Recycling and clearing before each case leaves exactly one callback to compare.
            PlayerEventHub.recycle();
            calls.clear();
            AcsPlayerService.getInstance().uiPostTermination(c[0], "native " + c[0]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of("onFailure:" + c[1]), calls);
        }
        // 17 (closed by the user) ends with onUserExit instead of a failure.
        PlayerEventHub.recycle();
        calls.clear();
        AcsPlayerService.getInstance().uiPostTermination(17, "closed");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onUserExit"), calls);
    }

    @Test
    public void retriesWaitByCodeRunOneAtATimeAndStopAfterFive() {
        RetryHelper retry = RetryHelper.getInstance();
        retry.markErrorCode(5021002, "busy");
        retry.retryWithDelay();
        // The delay is the next main-looper task's time minus the current uptime, which is 500 ms
        // for 5021002.
        long due = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        assertEquals(500, due);

        // A retry asked for while one is pending is dropped.
        retry.retryWithDelay();
        // The count stays at 1 because the second call finds isRetrying still true.
        assertEquals(1, retry.getRetryCount());

        retry.reset();
        retry.markErrorCode(5021104, "broken");
        // Clearing the retrying flag before each call lets all five retries through, and canRetry
        // holds before each one.
        for (int i = 0; i < 5; i++) {
            assertTrue(retry.canRetry());
            retry.setRetrying(false);
            retry.retryWithDelay();
        }
        due = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        // After five retries of 5021104, the newest delay is 3000 ms and canRetry turns false.
        // 5021003 is not a code that retries.
        assertEquals(3000, due);
        assertFalse(retry.canRetry());
        assertFalse(retry.isRetryErrorCode(5021003));
    }

    @Test
    public void rtsaErrorsSwitchToTheBoxStreamAfterTheSecondRetry() {
        Rtsa2StreamHelper helper = Rtsa2StreamHelper.getInstance();
        helper.init(RuntimeEnvironment.getApplication());
        CloudAppClient.setPlayerType(PlayerType.PLAYER_RTSA);
        // The RTSA player type and the phone-1 bundle are set again so the helper works on this
        // phone's launch.
        RequestFactory.getRequest().putBundle(launch("phone-1"));
        RetryHelper retry = RetryHelper.getInstance();

        // A network-down message gives -1, and a join failure gives 6670.
        assertEquals(-1, helper.handleRtsaError(6, args("network down")));
        assertEquals(6670, helper.handleRtsaError(6, args("RTSA join failed")));
        // Two retries marked 6670 run, with the retrying flag cleared before each so neither is
        // dropped.
        for (int i = 0; i < 2; i++) {
            retry.setRetrying(false);
            retry.markErrorCode(6670, "rtsa auto retry");
            retry.retryWithDelay();
        }
        // After those two retries, the next RTSA error gives 6660, which also becomes
        // RetryHelper's last error code.
        assertEquals(6660, helper.handleRtsaError(-989, args("501,timeout")));
        assertEquals(6660, retry.getLastErrorCode());

        // The next start of this phone within 30 minutes stays on the box stream.
        helper.checkOnLaunch(launch("phone-1"));
        assertEquals(PlayerType.PLAYER_ACS, RequestFactory.getPlayerType());
    }
}
