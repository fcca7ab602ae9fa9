/*
 * Starts a launch through CloudAppClient with the queue off and the menu on, then waits for the
 * intent of AcsPlayerActivity. It builds the activity from that intent and checks three things: a
 * PlayerFragment sits in its container, the loading view shows, and the floating menu appears
 * after two seconds of looper time. CloudApi and UploadServer both run during the test. A
 * RecordingCallback keeps the callback names so that a failed wait or assertion prints what the
 * client reported.
 */
package com.zallevan.client.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.widget.CloudAppLoadingView;
import com.zallevan.client.widget.HorizontalControlLayout;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.AppInitializer;
import com.sq.sdk.zennorio.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.CloudApi;
import stub.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class AcsPlayerActivityTest {

    @Test
    public void launchWithoutAFragmentOpensThePlayScreen() throws Exception {
        CloudApi.start();
        UploadServer.start();
        CloudApi.reset(2, 0);
        Application app = RuntimeEnvironment.getApplication();
        List<String> calls = new CopyOnWriteArrayList<>();
        CloudAppClient.init(app, RecordingCallback.of((method, args) -> calls.add(method)));
        AppInitializer.init(app);
        Bundle start = new Bundle();
        start.putString("userId", "u1");
        start.putString("userPhoneId", "phone-1");
        start.putString("accessToken", "token-u1");
        start.putString("secretKey", "secret-u1");
        start.putString("pkgName", "com.demo.game");
        start.putBoolean("useQueue", false);
        start.putBoolean("show_menu", true);

        CloudAppClient.start(null, start);

        Intent screen = null;
        // At most 400 rounds with 50 ms sleeps, about 20 s of wall time. Each round runs the main
        // looper so the launch's posted steps move on, and each other started intent is taken off
        // the queue and dropped.
        for (int i = 0; i < 400 && screen == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && AcsPlayerActivity.class.getName().equals(next.getComponent().getClassName())) {
                screen = next;
            }
            Thread.sleep(50);
        }
        if (screen == null) {
            fail("play screen not started; callbacks " + calls);
        }
        assertEquals("com.demo.game", screen.getStringExtra("pkgName"));

        AcsPlayerActivity activity = Robolectric.buildActivity(AcsPlayerActivity.class, screen).setup().get();
        // The fragment is found through the platform fragment manager by its container id.
        PlayerFragment fragment = (PlayerFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_player);
        assertNotNull(fragment);
        CloudAppLoadingView loading = activity.findViewById(R.id.loading_container);
        assertEquals(View.VISIBLE, loading.getVisibility());
        HorizontalControlLayout menu = activity.findViewById(R.id.menu_control_container);
        // The loading fade-out ends in message 5013, which shows the floating menu (show_menu).
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, menu.getVisibility());
        // The recorded names must include onSuccess, and the whole list goes into the failure
        // message.
        assertTrue(calls.toString(), calls.contains("onSuccess"));
    }
}
