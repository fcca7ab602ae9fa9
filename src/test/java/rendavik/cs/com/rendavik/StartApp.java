package rendavik.cs.com.rendavik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stub.CloudApi;
import stub.GameBox;
import stub.ObsServer;
import stub.UploadServer;

/**
 * The README's start command, not a test (surefire runs it only when named with -Dtest=StartApp):
 * starts the stand-in server with every backend, launches MainActivity under Robolectric as on a first install,
 * agrees to the agreement as a user would, and prints what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        GameBox.start();
        CloudApi.start();
        UploadServer.start();
        ObsServer.start();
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
        Intent next = shadowOf(first.get()).getNextStartedActivity();
        first.destroy();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        say("screen: " + main.get().getLocalClassName());
        if (ShadowDialog.getLatestDialog() instanceof ProgressDialog) {
            say("dialog: progress, " + shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        }
        WebView content = main.get().findViewById(R.id.contentWebView);
        ShadowWebView web = shadowOf((android.webkit.WebView) content.getView());
        for (long end = System.currentTimeMillis() + 30000; web.getLastLoadedUrl() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (ShadowToast.getLatestToast() != null) {
            say("toast: " + ShadowToast.getTextOfLatestToast());
        }
        page("page", content);
        main.pause().stop().destroy();
    }

    private static void page(String what, WebView x5) throws Exception {
        ShadowWebView web = shadowOf((android.webkit.WebView) x5.getView());
        String url = web.getLastLoadedUrl();
        if (url == null) {
            say(what + ": none loaded");
            return;
        }
        StringBuilder bridges = new StringBuilder();
        for (String name : new String[]{"AndroidUtils", "PrtScFun", "QQPay", "DownloadGame", "Contact", "Pay"}) {
            if (web.getJavascriptInterface(name) != null) {
                bridges.append(' ').append(name);
            }
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        String title;
        try (InputStream in = conn.getInputStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            title = html.replaceAll("(?s).*<title>(.*?)</title>.*", "$1");
        }
        say(what + ": " + url + " (HTTP " + conn.getResponseCode() + ", title \"" + title + "\"), JavaScript objects:" + bridges);
    }

    private static void say(String line) {
        System.out.println("[app] " + line);
    }
}
