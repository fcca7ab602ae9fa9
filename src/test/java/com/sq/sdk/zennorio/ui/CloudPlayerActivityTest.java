package com.sq.sdk.zennorio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cylara.acsdk.adapter.PlayerConfig;
import com.sq.sdk.zennorio.CloudSdk;
import com.sq.sdk.zennorio.ICloudSdkListener;
import com.sq.sdk.zennorio.R;
import com.sq.sdk.zennorio.SdkConfig;
import com.sq.sdk.zennorio.SpConst;
import com.sq.sdk.zennorio.StartConfig;
import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.CloudAppClientTest;
import com.zallevan.client.api.CloudAppEnv;
import com.zallevan.client.api.CloudShareApiType;
import com.zallevan.client.player.AcsPlayerService;
import com.zallevan.client.request.RequestFactory;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stub.CloudApi;

/** The cloud player screen, started by CloudSdk.start against the stand-in cloud API. */
@RunWith(RobolectricTestRunner.class)
public class CloudPlayerActivityTest {

    private static final String PHONE = "phone-1";

    private Application app;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private ActivityController<CloudPlayerActivity> controller;
    private CloudPlayerActivity screen;

    @Before
    public void setUp() throws Exception {
        CloudApi.start();
        CloudApi.reset(2, 0);
        app = RuntimeEnvironment.getApplication();
        CloudSdk.getInstance().init(app, new SdkConfig.Builder(CloudAppEnv.PRO).create());
    }

    @After
    public void tearDown() throws InterruptedException {
        CloudAppClient.stop();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
        released();
    }

    /**
     * Waits until the player has run its terminate and release. Robolectric empties every
     * looper's queue when a test ends: a release still queued then left the player in TERMINATE,
     * and each later start in the JVM waited on it.
     */
    public static void released() throws InterruptedException {
        await(AcsPlayerService.getInstance()::isStateStableOrIdle);
    }

    /** Runs the main looper until done, for at most 30 s; the live screen's and control bar's tests wait the same way. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    public static boolean got(List<String> messages, String text) {
        for (String m : messages) {
            if (m.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** A session's config as the host gives it, with the test's listener. */
    private StartConfig.Builder config(String phone) {
        return new StartConfig.Builder("token-u1", "secret-u1", "com.game.one")
                .setUserId("u1").setUserPhoneId(phone).setListener(this::heard);
    }

    private boolean heard(int code, String json) {
        messages.add(json);
        return true;
    }

    /** Starts a session the way the host does and waits until it streams. */
    private void openStreaming() throws Exception {
        assertTrue(CloudSdk.getInstance().start(app, config(PHONE).create()));
        play(shadowOf(app).getNextStartedActivity());
    }

    /** Opens the player screen the SDK started and waits until it streams. */
    private void play(Intent started) throws Exception {
        assertEquals(CloudPlayerActivity.class.getName(), started.getComponent().getClassName());
        messages.clear();
        controller = Robolectric.buildActivity(CloudPlayerActivity.class, started).setup();
        screen = controller.get();
        // nothing streams yet: the menu's streaming buttons wait
        assertFalse(screen.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_upload).isEnabled());
        await(() -> got(messages, "\"onLaunchSuccess\""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The answer, "code json", that an SDK request gives its listener. */
    public static String answer(Consumer<ICloudSdkListener> request) throws InterruptedException {
        String[] answer = new String[1];
        request.accept((code, json) -> {
            answer[0] = code + " " + json;
            return true;
        });
        await(() -> answer[0] != null);
        return answer[0];
    }

    private void click(int id) {
        View v = screen.findViewById(id);
        assertNotNull(v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogContent() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString();
    }

    @Test
    public void opensTheSessionAndItsMenuOnceStreaming() throws Exception {
        openStreaming();
        View panel = screen.findViewById(R.id.cloud_player_control_bar);
        assertEquals(View.VISIBLE, panel.getVisibility());
        View menu = panel.findViewById(R.id.sq_cloudplay_ctrl_panel_component);
        assertEquals(View.GONE, menu.getVisibility());

        click(R.id.sq_cloudplay_ctrl_panel_float);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertTrue(screen.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_upload).isEnabled());
        // a tap beside the menu closes it
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cloud_player_space_view).getVisibility());
        click(R.id.cloud_player_space_view);
        assertEquals(View.GONE, menu.getVisibility());
    }

    @Test
    public void aSharedPhoneOpensOnTheOwnersDevice() throws Exception {
        Bundle owner = CloudAppClientTest.user("owner", "phone-owner");
        assertTrue(answer(l -> CloudSdk.getInstance().requestDeviceDistribute(owner, l)).startsWith("200 "));
        owner.putString("shareUserId", "u1");
        String created = answer(l -> CloudSdk.getInstance().requestShareDeviceApi(CloudShareApiType.SHARE_API_TYPE_CREATE_SHARE, owner, l));
        String token = new JSONObject(created.substring(4)).getJSONObject("data").getString("sharedToken");

        assertTrue(CloudSdk.getInstance().openSharedDevice(app, config(PHONE).setSharedToken(token).create()));
        play(shadowOf(app).getNextStartedActivity());
        assertEquals(CloudApi.deviceOf("phone-owner"), RequestFactory.getRequest().getBundle().getString("deviceId"));
    }

    @Test
    public void theMenusDeviceSwitchMovesTheSessionToTheChosenPhone() throws Exception {
        List<String> names = Arrays.asList("phone one", "phone two");
        // the host starts the chosen phone when the SDK tells it of the change
        ICloudSdkListener host = (code, json) -> {
            if (json.contains("\"onChangePhone\"")) {
                CloudSdk.getInstance().start(app, config("phone-2").setDeviceNameList(names).setDevicePosition(1)
                        .setSwitchCloudPhone(true).create());
            }
            return heard(code, json);
        };
        assertTrue(CloudSdk.getInstance().start(app, config(PHONE).setDeviceNameList(names).setListener(host).create()));
        play(shadowOf(app).getNextStartedActivity());

        click(R.id.sq_cloudplay_ctrl_panel_float);
        click(R.id.sq_cloudplay_ctrl_panel_btn_changecloudphone);
        RecyclerView list = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.sq_cloudplay_ctrl_panel_recyclerview_device_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 600);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();

        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("phone-2", next[0].getStringExtra("userPhoneId"));
        play(next[0]);
        assertEquals(CloudApi.deviceOf("phone-2"), RequestFactory.getRequest().getBundle().getString("deviceId"));
    }

    @Test
    public void menuButtonsReachTheCloudClient() throws Exception {
        openStreaming();
        click(R.id.sq_cloudplay_ctrl_panel_float);
        click(R.id.sq_cloudplay_ctrl_panel_btn_mute);
        assertEquals(2, PlayerConfig.getPlayTracks());
        assertTrue(SpConst.getCloudPhoneMuteState(app, PHONE));

        click(R.id.sq_cloudplay_ctrl_panel_float);
        click(R.id.sq_cloudplay_ctrl_panel_btn_exit);
        assertFalse(CloudAppClient.isPlaying());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aResolutionChoiceIsSavedForThePhone() throws Exception {
        openStreaming();
        click(R.id.sq_cloudplay_ctrl_panel_float);
        click(R.id.sq_cloudplay_ctrl_panel_btn_resolution);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.sq_cloudplay_ctrl_dialog_rs_type_720).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, SpConst.getResolutionState(app, PHONE));
        assertEquals(1, com.zallevan.client.utils.Utils.getAspect());
    }

    @Test
    public void theRttReadoutChangesColourOnlyWhenItsBandChanges() throws Exception {
        openStreaming();
        TextView rtt = screen.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_showrtt);
        screen.onProfileReceived("{\"rtt\":\"40ms\"}");
        assertEquals("40ms", rtt.getText().toString());
        assertEquals(Color.parseColor("#4CAF50"), rtt.getCurrentTextColor());
        screen.onProfileReceived("{\"rtt\":\"60ms\"}");
        assertEquals("40ms", rtt.getText().toString());
        screen.onProfileReceived("{\"rtt\":\"150ms\"}");
        assertEquals("150ms", rtt.getText().toString());
        assertEquals(Color.parseColor("#F09536"), rtt.getCurrentTextColor());
        assertTrue(got(messages, "{\"action\":\"onStreamingData\",\"message\":\"{\\\"rtt\\\":\\\"60ms\\\"}\"}"));
    }

    @Test
    public void theIdleDialogCountsDownAndLeaves() throws Exception {
        openStreaming();
        screen.onUserIdle();
        assertEquals(app.getString(R.string.sq_cloudplay_idle_dialog_tips), dialogContent());
        assertTrue(got(messages, "\"onUserIdle\""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("6", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_count_down)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(screen.isFinishing());
        await(() -> AcsPlayerService.getInstance().getStateCode() == 5); // the session is released
    }

    @Test
    public void onlyAFailureWithTheRebootCodesOffersAReboot() throws Exception {
        openStreaming();
        screen.onFailure(5021102, "device 10036 lost");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5021102 : device 10036 lost", dialogContent());
        assertEquals(app.getString(R.string.sq_cloudplay_reboot),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm)).getText().toString());
        assertTrue(got(messages, "\"status\":5021102"));

        screen.onFailure(5021102, "device lost");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.sq_cloudplay_ok),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm)).getText().toString());
    }

    @Test
    public void backLeavesOnlyWhenPressedTwiceWithinTwoSeconds() throws Exception {
        openStreaming();
        screen.onExitConfirm();
        assertEquals(app.getString(R.string.sq_slide_again_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        screen.onExitConfirm();
        assertTrue(screen.isFinishing());
    }
}
