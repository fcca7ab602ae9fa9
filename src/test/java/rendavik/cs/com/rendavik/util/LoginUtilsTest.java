package rendavik.cs.com.rendavik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import rendavik.cs.com.rendavik.app.CSContact;
import rendavik.cs.com.rendavik.common.Constants;
import stub.GameBox;

/** The game-URL fetch and the game page's URL routing. */
@RunWith(RobolectricTestRunner.class)
public class LoginUtilsTest {

    private Activity activity;
    private WebView page;
    private ImageView welcome;

    private ShadowWebView start() throws Exception {
        GameBox.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new WebView(activity);
        welcome = new ImageView(activity);
        LoginUtils.getInstance().startLogin(activity, welcome, page, "860000000000021", "box_official");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        for (long end = System.currentTimeMillis() + 30000; ShadowDialog.getLatestDialog().isShowing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return shadowOf((android.webkit.WebView) page.getView());
    }

    @Test
    public void gamePageSendsPayAndQqSchemesToTheirAppsAndEndsOnLastServer() throws Exception {
        ShadowWebView web = start();
        WebViewClient client = web.getWebViewClient();
        android.webkit.WebView view = (android.webkit.WebView) page.getView();
        for (String app : new String[]{"alipays://platformapi/startapp?appId=1", "weixin://wap/pay?prepayid=1", "mqqapi://forward/url?src_type=web"}) {
            assertTrue(app, client.shouldOverrideUrlLoading(view, app));
            assertEquals(app, shadowOf(activity).getNextStartedActivity().getDataString());
        }
        for (String blocked : new String[]{"tel:10086", "smsto:10086", "intent://x#Intent;end"}) {
            assertTrue(blocked, client.shouldOverrideUrlLoading(view, blocked));
            assertNull(blocked, shadowOf(activity).getNextStartedActivity());
        }
        assertFalse(client.shouldOverrideUrlLoading(view, "https://www.game-portal.example/h5/box.php?gid=5201"));
        assertFalse(activity.isFinishing());
        assertTrue(client.shouldOverrideUrlLoading(view, "http://www.game-portal.example/last_server.php"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void whenTheSiteHasNoGameTheSavedPageLoadsElseTheWelcomeStays() throws Exception {
        GameBox.GAMES.remove("5201");
        try {
            ShadowWebView web = start();
            assertNull(web.getLastLoadedUrl());
            assertEquals("请求失败，请检查网络重试!", ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, welcome.getVisibility());
            assertEquals(View.GONE, page.getVisibility());

            SharedPreferenceUtil.savePreference(activity, "loginUrl", "http://www.game-portal.example/h5/box.php?gid=5201&device_imei=1");
            web = start();
            assertEquals("http://www.game-portal.example/h5/box.php?gid=5201&device_imei=1", web.getLastLoadedUrl());
            assertEquals(View.VISIBLE, page.getVisibility());
        } finally {
            GameBox.GAMES.put("5201", "xyyx");
        }
    }

    @Test
    public void outsideH5ModeTheVersionIsCheckedAndTheContactObjectIsAdded() throws Exception {
        Constants.ISH5PAGESDK = false;
        try {
            ShadowWebView web = start();
            assertEquals("https://dev-box.example/", web.getLastLoadedUrl());
            assertTrue(web.getJavascriptInterface("Contact") instanceof CSContact);
            String loginUrl = (String) SharedPreferenceUtil.getPreference(activity, "loginUrl", "");
            assertTrue(loginUrl, loginUrl.startsWith("http://www.game-portal.example/h5/box.php?gid=5201&device_imei=860000000000021&"));
            assertTrue(loginUrl, loginUrl.contains("&platform=3&devices_oaid="));
        } finally {
            Constants.ISH5PAGESDK = true;
        }
    }
}
