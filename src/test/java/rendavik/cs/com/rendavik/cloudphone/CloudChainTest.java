package rendavik.cs.com.rendavik.cloudphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.sq.sdk.zennorio.R;
import com.sq.sdk.zennorio.ui.CloudPlayerActivity;
import com.sq.sdk.zennorio.ui.ctrl.AbsControlPanel;
import com.tencent.smtt.sdk.WebView;
import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.player.AcsPlayerService;
import com.zallevan.client.player.PlayerType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import rendavik.cs.com.rendavik.MainActivity;
import rendavik.cs.com.rendavik.app.JSUtils;
import rendavik.cs.com.rendavik.util.SharedPreferenceUtil;
import stub.CloudApi;
import stub.ControlChannel;
import stub.GameBox;

/**
 * The page's cloud-phone start through the app as its start joins it: MainActivity's page bridge, CpSdkApiModel,
 * CloudSdk, CloudPlayerActivity, the client, the stream on the stand-in server, the player daemon and the engine
 * stand-in; a touch on the player view reaches the engine, the float menu's exit ends the session.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudChainTest {

    /** Runs the main looper (its clock stands still) until done, for at most 60 s. */
    private static boolean until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    private static boolean logged(String tag, String message) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.tag.startsWith(tag) && message.equals(l.msg));
    }

    /** The host's session listener (CpSdkApiModel) heard the action. */
    private static boolean heard(String action) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.tag.equals("TAG") && l.msg.startsWith("onMessage 200 ")
                && l.msg.contains("\"action\":\"" + action + "\""));
    }

    /** The type is set as CloudSdk does it (init for a boxrtsa build, start for protocol 1 or 2); each test picks its own. */
    private static void chain(PlayerType type, BooleanSupplier touched, BooleanSupplier ended) throws Exception {
        GameBox.start();
        CloudApi.start();
        SharedPreferenceUtil.savePreference(RuntimeEnvironment.getApplication(), "firstInstall", false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowWebView web = shadowOf((android.webkit.WebView) ((WebView) main.get()
                .findViewById(rendavik.cs.com.rendavik.R.id.contentWebView)).getView());
        assertTrue(until(() -> web.getLastLoadedUrl() != null));
        CloudAppClient.setPlayerType(type);

        ((JSUtils) web.getJavascriptInterface("AndroidUtils")).startCloudPhone("{\"token\":\"box-user-token-1\","
                + "\"secretKey\":\"box-secret-1\",\"pkgName\":\"com.game.xyyx\",\"userId\":\"u10001\","
                + "\"userPhoneId\":\"phone-10001\",\"quality\":1}");
        Intent play = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("com.game.xyyx", play.getStringExtra("pkgName"));
        ActivityController<CloudPlayerActivity> cloud = Robolectric.buildActivity(CloudPlayerActivity.class, play).setup();
        // Streaming: the float menu's in-stream buttons are enabled; the video view is bound 100 ms after the first frame.
        AbsControlPanel menu = cloud.get().findViewById(R.id.cloud_player_control_bar);
        assertTrue(until(() -> menu.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_holdstreaming).isEnabled()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(CloudAppClient.isPlaying());
        assertEquals("box-1", CloudApi.deviceOf("phone-10001"));
        assertTrue(until(() -> heard("onLaunchSuccess")));

        View video = cloud.get().findViewById(R.id.surfaceView);
        assertTrue(until(() -> shadowOf(video).getOnTouchListener() != null));
        View screen = cloud.get().getWindow().getDecorView();
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, screen.getWidth() / 2f, screen.getHeight() / 2f, 0));
        assertTrue(until(touched));

        menu.getFloatButton().performClick();
        menu.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_exit).performClick();
        assertTrue(logged("TAG", "clickedView " + R.id.sq_cloudplay_ctrl_panel_btn_exit));
        assertTrue(cloud.get().isFinishing());
        assertTrue(until(AcsPlayerService.getInstance()::isStateStableOrIdle));
        assertTrue(until(ended));
        cloud.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    @Test
    public void thePagesCloudPhonePlaysTakesATouchAndEndsOnTheMenusExit() throws Exception {
        chain(PlayerType.PLAYER_ACS, () -> logged("[bs-jni]", "touch action 0, 1 fingers, first at (0.500, 0.500)"),
                () -> logged("[bs-jni]", "quit"));
    }

    @Test
    public void anRtsaPlayerStreamsOverTheControlChannel() throws Exception {
        ControlChannel.start();
        chain(PlayerType.PLAYER_RTSA, () -> ControlChannel.SESSIONS.get("u10001").inputs.stream()
                        .anyMatch(e -> "touch".equals(e.optString("type")) && e.optInt("action") == 0),
                () -> ControlChannel.SESSIONS.get("u10001").last("stopStreaming") != null);
    }
}
