/*
 * Runs one whole session and prints each step with an [app] prefix instead of asserting. The
 * backends come up first, then the first MainActivity with its agreement, then the second
 * MainActivity with its content page, and finally the cloud player started through the page's
 * bridge. until waits by polling wall-clock time and idling the main looper without moving its
 * clock, so progress depends on background threads posting back. logs keeps a static cursor into
 * ShadowLog so each call prints only new entries, and page refetches the loaded URL over HTTP to
 * report its status and title.
 */
package rendavik.cs.com.rendavik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sq.sdk.zennorio.ui.CloudPlayerActivity;
import com.sq.sdk.zennorio.ui.ctrl.AbsControlPanel;
import com.tencent.smtt.sdk.WebView;
import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.player.AcsPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.CloudApi;
import stub.GameBox;
import stub.ObsServer;
import stub.UploadServer;

import rendavik.cs.com.rendavik.app.JSUtils;

/**
 * The README's start command, not a test (surefire runs it only when named with -Dtest=StartApp):
 * starts the stand-in server with every backend, launches MainActivity under Robolectric as on a first install,
 * agrees to the agreement as a user would, and prints what the app shows. Then the page starts a cloud phone through
 * its AndroidUtils bridge, and the user touches the stream and leaves through the float menu's exit.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        GameBox.start();
        CloudApi.start();
        UploadServer.start();
        ObsServer.start();
        // A build with no intent is the first-install case, which shows the agreement dialog.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        say("screen: " + first.get().getLocalClassName());
        Dialog agreement = ShadowDialog.getLatestDialog();
        say("dialog: " + agreement.getClass().getSimpleName() + ", buttons "
                + ((TextView) agreement.findViewById(R.id.tv_disagree)).getText() + " / "
                + ((TextView) agreement.findViewById(R.id.tv_agree)).getText());
        page("dialog page", (WebView) agreement.findViewById(R.id.webview));
        say("user taps: " + ((TextView) agreement.findViewById(R.id.tv_agree)).getText());
        agreement.findViewById(R.id.tv_agree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The agree click finishes this activity and starts another; that intent is taken before
        // the first activity is destroyed.
        Intent next = shadowOf(first.get()).getNextStartedActivity();
        first.destroy();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        say("screen: " + main.get().getLocalClassName());
        // A progress message is printed only when the latest dialog is a ProgressDialog.
        if (ShadowDialog.getLatestDialog() instanceof ProgressDialog) {
            say("dialog: progress, " + shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        }
        WebView content = main.get().findViewById(R.id.contentWebView);
        ShadowWebView web = shadowOf((android.webkit.WebView) content.getView());
        // Waits up to 30 seconds for a URL; if none arrives, page prints "none loaded" instead of
        // failing.
        until(() -> web.getLastLoadedUrl() != null, 30);
        if (ShadowToast.getLatestToast() != null) {
            say("toast: " + ShadowToast.getTextOfLatestToast());
        }
        page("page", content);

        // The registered AndroidUtils object is cast to JSUtils and called directly, the same
        // entry point page JavaScript uses.
        JSUtils bridge = (JSUtils) web.getJavascriptInterface("AndroidUtils");
        String phone = "{\"token\":\"box-user-token-1\",\"secretKey\":\"box-secret-1\",\"pkgName\":\"com.game.xyyx\","
                + "\"userId\":\"u10001\",\"userPhoneId\":\"phone-10001\",\"quality\":1}";
        say("page calls: AndroidUtils.startCloudPhone(" + phone + ")");
        bridge.startCloudPhone(phone);
        // The bridge call only records an intent on MainActivity, because Robolectric does not
        // launch it, so the intent is built into a CloudPlayerActivity here.
        ActivityController<CloudPlayerActivity> cloud = Robolectric.buildActivity(CloudPlayerActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        say("screen: " + cloud.get().getClass().getSimpleName());
        AbsControlPanel menu = cloud.get().findViewById(com.sq.sdk.zennorio.R.id.cloud_player_control_bar);
        // Streaming: the menu's in-stream buttons are enabled; then the UI's delayed steps run (view bound on the first frame).
        until(() -> menu.findViewById(com.sq.sdk.zennorio.R.id.sq_cloudplay_ctrl_panel_btn_holdstreaming).isEnabled(), 60);
        // idleFor moves the looper clock forward one second, so delayed posts from the player UI
        // run, which until cannot do because it never advances the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        say("server: phone-10001 streams from device " + CloudApi.deviceOf("phone-10001"));
        say("player: " + (CloudAppClient.isPlaying() ? "playing" : "not playing"));
        logs();

        View video = cloud.get().findViewById(com.sq.sdk.zennorio.R.id.surfaceView);
        // The tap is sent only once the surface view has a touch listener, otherwise it would
        // reach no handler.
        until(() -> shadowOf(video).getOnTouchListener() != null, 30);
        say("user touches the player view");
        View decor = cloud.get().getWindow().getDecorView();
        // DOWN at time 0 and UP at 50 ms, both at the decor view's centre, form one tap routed
        // through the window's view tree rather than sent straight to the video view.
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, decor.getWidth() / 2f, decor.getHeight() / 2f, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, decor.getWidth() / 2f, decor.getHeight() / 2f, 0));
        logs();
        say("user taps the float button");
        menu.getFloatButton().performClick();
        logs();
        TextView exit = menu.findViewById(com.sq.sdk.zennorio.R.id.sq_cloudplay_ctrl_panel_btn_exit);
        say("user taps: " + exit.getText());
        exit.performClick();
        logs();
        // Stops when the player service reports stable or idle, or after 30 seconds; the next line
        // prints which of the two happened.
        until(AcsPlayerService.getInstance()::isStateStableOrIdle, 30);
        say("player: " + (AcsPlayerService.getInstance().isStateStableOrIdle() ? "session ended" : "still running")
                + (cloud.get().isFinishing() ? ", screen closed" : ""));
        logs();
        cloud.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    /**
     * Index of the first ShadowLog entry not yet printed; it is static, so it carries over between
     * calls within the run.
     */
    private static int logged;

    /** Prints what the engine (the native stand-in) and the host's listeners logged since the last call. */
    private static void logs() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logged < logs.size(); logged++) {
            ShadowLog.LogItem item = logs.get(logged);
            // Entries whose tag matches none of the three branches are skipped, but the cursor
            // still moves past them.
            if (item.tag.startsWith("[bs-jni]")) {
                say("engine: " + item.msg);
            } else if (item.tag.equals("TAG") && item.msg.startsWith("onMessage")) { // the host's session listener
                say("host: " + item.msg);
            } else if (item.tag.equals("TAG")) { // the host's float menu listener (CpSdkApiModel), "<what> <view id>"
                // The part after the last space is taken as a decimal view id and mapped back to
                // its resource entry name, so this branch relies on each such TAG message ending
                // in a number.
                say("host: " + item.msg + " (" + RuntimeEnvironment.getApplication().getResources()
                        .getResourceEntryName(Integer.parseInt(item.msg.replaceAll(".* ", ""))) + ")");
            }
        }
    }

    /** Runs the main looper (without moving its clock) until done, for at most the given seconds. */
    private static void until(BooleanSupplier done, int seconds) throws InterruptedException {
        // seconds * 1000L is computed in long; the condition is checked before the first sleep, so
        // a condition that is already true returns at once.
        for (long end = System.currentTimeMillis() + seconds * 1000L; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void page(String what, WebView x5) throws Exception {
        ShadowWebView web = shadowOf((android.webkit.WebView) x5.getView());
        String url = web.getLastLoadedUrl();
        if (url == null) {
            say(what + ": none loaded");
            return;
        }
        StringBuilder bridges = new StringBuilder();
        // Lists which of the six names are registered, including Contact and Pay, which
        // MainActivityTest does not check.
        for (String name : new String[]{"AndroidUtils", "PrtScFun", "QQPay", "DownloadGame", "Contact", "Pay"}) {
            if (web.getJavascriptInterface(name) != null) {
                bridges.append(' ').append(name);
            }
        }
        // Fetches the loaded URL again over HTTP, separately from the WebView, to report its
        // status code and title.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        String title;
        try (InputStream in = conn.getInputStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The DOTALL regex replaces the whole document with the text of the last title tag,
            // since the leading greedy .* backtracks to it; with no title tag nothing matches and
            // the full HTML is printed.
            title = html.replaceAll("(?s).*<title>(.*?)</title>.*", "$1");
        }
        say(what + ": " + url + " (HTTP " + conn.getResponseCode() + ", title \"" + title + "\"), JavaScript objects:" + bridges);
    }

    private static void say(String line) {
        System.out.println("[app] " + line);
    }
}
