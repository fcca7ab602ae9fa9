package rendavik.cs.com.rendavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import rendavik.cs.com.rendavik.util.SharedPreferenceUtil;
import stub.GameBox;

/** The app's start: the agreement on first run, then the init calls, the activation and the game box page. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static ShadowWebView web(WebView x5) {
        return shadowOf((android.webkit.WebView) x5.getView());
    }

    /** Opens MainActivity, clicks the agreement's button and returns the MainActivity it starts. */
    static Intent answerAgreement(int button) {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(web((WebView) dialog.findViewById(R.id.webview)).getLastLoadedUrl()
                .startsWith("https://portal.example/tg/game_box_agree.html?timestamp="));
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.get().isFinishing());
        Intent next = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        first.destroy();
        return next;
    }

    @Test
    public void agreedStartReportsTheDeviceAndLoadsTheGameBox() throws Exception {
        GameBox.start();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, answerAgreement(R.id.tv_agree)).setup();
        WebView page = main.get().findViewById(R.id.contentWebView);
        for (long end = System.currentTimeMillis() + 30000; web(page).getLastLoadedUrl() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("https://dev-box.example/", web(page).getLastLoadedUrl());
        for (String bridge : new String[]{"AndroidUtils", "PrtScFun", "QQPay", "DownloadGame"}) {
            assertNotNull(bridge, web(page).getJavascriptInterface(bridge));
        }
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.GONE, main.get().findViewById(R.id.iv_welcome).getVisibility());
        String loginUrl = (String) SharedPreferenceUtil.getPreference(main.get(), "loginUrl", "");
        assertTrue(loginUrl, loginUrl.startsWith("http://www.game-portal.example/h5/box.php?gid=5201&device_imei="));
        assertTrue(loginUrl, loginUrl.contains("&referer=box_official&lm=box_official&"));

        // The activation carries the same OAID as the game URL.
        String oaid = Uri.parse(loginUrl).getQueryParameter("devices_oaid");
        Map<String, String> active = null;
        for (long end = System.currentTimeMillis() + 30000; active == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(25);
            for (Map<String, String> form : GameBox.ACTIVATIONS.values()) {
                active = oaid.equals(form.get("devices_oaid")) ? form : active;
            }
        }
        assertEquals("5201", active.get("game"));
        assertEquals("box_official", active.get("referer"));
        main.pause().stop().destroy();
    }

    @Test
    public void disagreeingEndsTheAppAndTheAgreementShowsAgainOnTheNextStart() {
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class, answerAgreement(R.id.tv_disagree)).setup();
        assertTrue(next.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertFalse((Boolean) SharedPreferenceUtil.getPreference(next.get(), "kill_thread", true));
        next.destroy();
        answerAgreement(R.id.tv_agree);
    }
}
