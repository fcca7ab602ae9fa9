package rendavik.cs.com.rendavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.sq.sdk.zennorio.CloudSdk;
import com.sq.sdk.zennorio.FloatUIConfig;
import com.sq.sdk.zennorio.ICloudSdkApi;
import com.sq.sdk.zennorio.StartConfig;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import rendavik.cs.com.rendavik.R;
import rendavik.cs.com.rendavik.cloudphone.model.CpSdkApiModel;
import rendavik.cs.com.rendavik.util.ShanyanSDKUtil;
import rendavik.cs.com.rendavik.util.SharedPreferenceUtil;
import rendavik.cs.com.rendavik.util.ToutiaoSDKUtils;
import stub.GameBox;

/** The page's AndroidUtils bridge, called as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class JSUtilsTest {

    private static final String BOX = "https://dev-box.example/";

    private Activity activity;
    private WebView page;
    private ShadowWebView web;

    private JSUtils bridge() throws Exception {
        GameBox.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new WebView(activity);
        web = shadowOf((android.webkit.WebView) page.getView());
        page.loadUrl("about:blank");
        return new JSUtils(activity, page, BOX);
    }

    /** The next URL the page loads. */
    private String loaded() throws Exception {
        for (long end = System.currentTimeMillis() + 30000; "about:blank".equals(web.getLastLoadedUrl()) && System.currentTimeMillis() < end; ) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String url = web.getLastLoadedUrl();
        page.loadUrl("about:blank");
        return url;
    }

    /** Follows the login URL on the stand-in site, which sends a taken login on to the forward page. */
    private static String followLogin(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setInstanceFollowRedirects(false);
        assertEquals(302, conn.getResponseCode());
        return conn.getHeaderField("Location");
    }

    @Test
    public void qqAndWechatLoginsGoThroughTheSiteBackToTheBox() throws Exception {
        JSUtils bridge = bridge();
        String forward = "&_9377_forward=" + URLEncoder.encode(BOX, "utf-8");
        bridge.QQLogin();
        String qq = loaded();
        assertTrue(qq, qq.matches("https://www\\.game-portal\\.example/api/qq\\.php\\?_qq_action=login&access_token=\\w+&appid=1100000001" + java.util.regex.Pattern.quote(forward)));
        assertEquals(BOX, followLogin(qq));

        bridge.QQLogin();
        assertEquals(qq, loaded());
        bridge.switchAccount();
        bridge.QQLogin();
        assertNotEquals(qq, loaded());

        bridge.WXLogin();
        String wx = loaded();
        Uri uri = Uri.parse(wx);
        assertEquals("/api/wx_login.php", uri.getPath());
        assertEquals("wx00000000000000a1", uri.getQueryParameter("appid"));
        assertTrue(wx, wx.endsWith("&scope=snsapi_userinfo&mini=0" + forward));
        assertEquals(BOX, followLogin(wx));
    }

    @Test
    public void oneKeyPhoneLoginHandsTheTokenToThePage() throws Exception {
        JSUtils bridge = bridge();
        ShanyanSDKUtil.init(activity);
        ShanyanSDKUtil.getPhoneInfo(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((Boolean) SharedPreferenceUtil.getPreference(activity, "cs_has_sim", false));
        bridge.localMobleLogin();
        String js = loaded();
        assertTrue(js, js.matches("javascript:Package\\.PhoneLoginSuccess\\('\\w+'\\)"));
    }

    @Test
    public void gameLinksOpenTheAppOrDownloadAndQqLinksCarryTheGroupKey() throws Exception {
        JSUtils bridge = bridge();
        bridge.jumpBrowser("xyyxgame://open", "https://www.game-portal.example/download/xyyx.apk");
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());

        bridge.jumpQQ("800001");
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=800001&version=1", shadowOf(activity).getNextStartedActivity().getDataString());

        bridge.jumpQQGroup("1");
        Intent group = null;
        for (long end = System.currentTimeMillis() + 30000; group == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            group = shadowOf(activity).getNextStartedActivity();
        }
        assertTrue(group.getDataString(), group.getDataString().startsWith("mqqopensdkapi://bizAgent/qm/qr?url="));
        assertTrue(group.getDataString(), group.getDataString().endsWith("%26k%3DK5201xyyxGroupKey"));
    }

    @Test
    public void deviceInfoAndTheAttributionUserName() throws Exception {
        JSUtils bridge = bridge();
        JSONObject info = new JSONObject(bridge.getAndroidInfo());
        assertEquals(android.os.Build.MODEL, info.getString("model"));
        assertEquals(36, info.getString("uuid").length());
        assertEquals(info.getString("uuid"), new JSONObject(bridge.getAndroidInfo()).getString("uuid"));

        ToutiaoSDKUtils.initToutiao(activity, "box_official");
        bridge.todayCollectUserName("player1");
        bridge.todayCollectRegister();
        assertEquals("player1", SharedPreferenceUtil.getPreference(activity, "tt_username", ""));
    }

    @Test
    public void cloudPhoneStartsWithTheBoxMenuWhoseHoldButtonCallsThePage() throws Exception {
        JSUtils bridge = bridge();
        CpSdkApiModel.init(activity.getApplicationContext());
        bridge.startCloudPhone("{\"token\":\"t1\",\"secretKey\":\"k1\",\"pkgName\":\"com.game.xyyx\","
                + "\"userId\":\"u1\",\"userPhoneId\":\"p1\",\"quality\":1}");
        StartConfig config = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        assertEquals("com.game.xyyx", config.getPkgName());
        assertEquals("p1", config.getUserPhoneId());
        FloatUIConfig ui = config.getFloatUIConfig();
        assertEquals(R.layout.cloud_menu, ui.floatMenuLayoutResId);
        assertEquals(R.layout.customize_profile_list_high, ui.qualityListLayoutResId);
        assertEquals(ICloudSdkApi.QualityLevel.HIGH, ui.qualityLevelCfg);
        View menu = LayoutInflater.from(activity).inflate(R.layout.cloud_menu, null);
        ui.floatUIEventListener.clickedView(menu.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_quality));
        assertEquals("about:blank", web.getLastLoadedUrl());
        ui.floatUIEventListener.clickedView(menu.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_holdstreaming));
        assertEquals("javascript:boxCallBack()", web.getLastLoadedUrl());
        CpSdkApiModel.fini();
    }
}
