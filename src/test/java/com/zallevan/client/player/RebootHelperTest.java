/*
 * Follows one cloud phone through a reboot handled by the RebootHelper singleton. A successful
 * reboot result marks the phone as rebooting, and a later launch result for the same userPhoneId
 * clears that mark. Each step is reported to the app as a reboot_progress message through
 * onExtMessageReceived: first with status -1, then with status 1 carrying the userPhoneId.
 */
package com.zallevan.client.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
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
public class RebootHelperTest {

    @Test
    public void rebootIsTrackedUntilThePhoneLaunchesAgain() throws Exception {
        List<JSONObject> progress = new CopyOnWriteArrayList<>();
        CloudAppClient.init(RuntimeEnvironment.getApplication(), RecordingCallback.of((method, args) -> {
                    // Only onExtMessageReceived is kept; its second argument is the JSON text of
                    // the progress message.
                    if (method.equals("onExtMessageReceived")) {
                        progress.add(new JSONObject((String) args[1]));
                    }
                }));
        Bundle phone = new Bundle();
        phone.putString("userPhoneId", "phone-9");
        phone.putString("accessToken", "token-9");

        // A reboot result with code "1", given as a string, is enough to enter the phone as
        // rebooting before any launch happens.
        RebootHelper.getInstance().onRebootResult(phone, "{\"code\":\"1\",\"message\":\"成功\"}");
        assertTrue(RebootHelper.getInstance().isDeviceRebooting("phone-9"));
        RebootHelper.getInstance().onLaunchResult(phone);
        // The progress messages are posted to the main looper, so both are counted only after it
        // has been idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(RebootHelper.getInstance().isDeviceRebooting("phone-9"));
        assertEquals(2, progress.size());
        assertEquals("reboot_progress", progress.get(0).getString("action"));
        assertEquals(-1, progress.get(0).getInt("status"));
        assertEquals(1, progress.get(1).getInt("status"));
        assertEquals("phone-9", progress.get(1).getString("userPhoneId"));
    }
}
