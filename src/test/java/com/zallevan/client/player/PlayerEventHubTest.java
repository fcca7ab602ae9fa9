/*
 * Checks that PlayerEventHub sends three kinds of input to the matching CloudAppClient.Callback
 * methods. A platformMessage whose inner message carries an install code becomes onApkInstalled
 * with the package, and a reboot_progress action reaches onExtMessageReceived whole. An HTTP
 * response string goes to onHttpResponse. Delivery runs on the main looper, so the test idles it
 * before comparing the recorded calls in order.
 */
package com.zallevan.client.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zallevan.client.api.CloudAppClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerEventHubTest {

    @Test
    public void cloudMessagesReachTheirCallbacks() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        // Each call is recorded as its method name plus its last argument, so the expected strings
        // hold the package for onApkInstalled and the whole JSON text for the other two.
        CloudAppClient.init(RuntimeEnvironment.getApplication(), RecordingCallback.of(
                (method, args) -> calls.add(method + ":" + args[args.length - 1])));
        String installed = new JSONObject().put("code", 60120001).put("pkg", "com.demo.game").toString();
        String reboot = new JSONObject().put("action", "reboot_progress").put("status", 0).toString();

        PlayerEventHub.dispatchMessage(null, new JSONObject().put("action", "platformMessage").put("message", installed).toString());
        PlayerEventHub.dispatchMessage(null, reboot);
        PlayerEventHub.sendHttpResponseToUi("{\"action\":\"rightsAdd\",\"result\":true}");
        // Nothing is recorded until the posted deliveries run; idling the main looper runs them in
        // the order they were posted, which the list comparison relies on.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("onApkInstalled:com.demo.game", "onExtMessageReceived:" + reboot,
                "onHttpResponse:{\"action\":\"rightsAdd\",\"result\":true}"), calls);
    }
}
