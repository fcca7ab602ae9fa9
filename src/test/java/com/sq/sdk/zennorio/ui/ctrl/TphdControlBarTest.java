package com.sq.sdk.zennorio.ui.ctrl;

import static com.sq.sdk.zennorio.ui.CloudPlayerActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sq.sdk.zennorio.CloudSdk;
import com.sq.sdk.zennorio.R;
import com.sq.sdk.zennorio.SdkConfig;
import com.sq.sdk.zennorio.StartConfig;
import com.sq.sdk.zennorio.ui.CloudPlayerActivity;
import com.sq.sdk.zennorio.ui.CloudPlayerActivityTest;
import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.CloudAppEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.CloudApi;

/** The same-screen rights bar of the player screen, filled from the room's members. */
@RunWith(RobolectricTestRunner.class)
public class TphdControlBarTest {

    private final List<String> messages = new CopyOnWriteArrayList<>();
    private ActivityController<CloudPlayerActivity> controller;

    @Before
    public void setUp() throws Exception {
        CloudApi.start();
        CloudApi.reset(2, 0);
    }

    @After
    public void tearDown() throws InterruptedException {
        CloudAppClient.stop();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
        CloudPlayerActivityTest.released();
    }

    private boolean got(String text) {
        return CloudPlayerActivityTest.got(messages, text);
    }

    private static String member(int id, String uid, boolean admin, int control) {
        return "{\"uid\":\"" + uid + "\",\"id\":" + id + ",\"token\":\"tk-" + uid + "\",\"admin\":" + admin
                + ",\"permissions\":{\"control\":" + control + "}}";
    }

    @Test
    public void theBarAddsTheRoomsMembersAndTellsTheOwnerOfNewOnes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudSdk.getInstance().init(app, new SdkConfig.Builder(CloudAppEnv.PRO).create());
        CloudSdk.getInstance().start(app, new StartConfig.Builder("token-o", "secret-o", "com.game.tphd")
                .setUserId("owner").setUserPhoneId("phone-o").setListener((code, json) -> messages.add(json)).create());
        controller = Robolectric.buildActivity(CloudPlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        CloudPlayerActivity screen = controller.get();
        await(() -> got("\"onLaunchSuccess\""));
        TphdControlBar bar = screen.findViewById(R.id.cloud_player_tphd_ctrl_bar);

        // the engine reports the room: its owner alone
        await(() -> bar.getChildCount() > 0 && "owner".equals(bar.getChildAt(0).getTag()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(bar.isAdmin());
        assertTrue(got("\"onTphdReady\""));

        screen.onRoomInfoUpdate("{\"action\":\"roomUpdateInfo\",\"members\":["
                + member(2, "friend", false, 1) + "," + member(0, "owner", true, 1) + "]}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, bar.getVisibility());
        // the anchor first, a divider, the friend, and empty seats up to four
        assertEquals(5, bar.getChildCount());
        assertEquals("owner", bar.getChildAt(0).getTag());
        assertEquals("friend", bar.getChildAt(2).getTag());
        assertEquals(app.getString(R.string.user_authorized_text),
                ((TextView) bar.getChildAt(2).findViewById(R.id.user_status)).getText().toString());
        assertEquals("friend", bar.getNewUser().getUid());
        assertTrue(got("\\\"uid\\\":\\\"friend\\\""));

        // the owner may take the friend's control back
        bar.getChildAt(2).performClick();
        Dialog revoke = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) revoke.findViewById(R.id.dialog_content)).getText().toString().contains("friend"));
        assertEquals(app.getString(R.string.dialog_un_auth),
                ((TextView) revoke.findViewById(R.id.dialog_confirm)).getText().toString());

        // the owner shares the room as a QR code and a link to copy
        TphdControlBar.shareTphd(screen);
        Dialog share = ShadowDialog.getLatestDialog();
        assertNotNull(((ImageView) share.findViewById(R.id.sq_qr_code)).getDrawable());
        share.findViewById(R.id.sq_copy_address).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(TphdControlBar.getCurShareLinkUrl(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
