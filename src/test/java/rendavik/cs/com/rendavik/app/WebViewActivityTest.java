package rendavik.cs.com.rendavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebViewClient;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import rendavik.cs.com.rendavik.MainActivity;
import rendavik.cs.com.rendavik.R;
import rendavik.cs.com.rendavik.util.SharedPreferenceUtil;
import stub.GameBox;

/** The pay page, opened by the page's QQPay bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private static final String PAY = "http://www.game-portal.example/h5/pay.php?order=1";

    /** The app's own screen loads the box page, whose QQPay bridge opens the pay page. */
    private WebViewActivity openThroughBridge() throws Exception {
        GameBox.start();
        SharedPreferenceUtil.savePreference(RuntimeEnvironment.getApplication(), "firstInstall", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView page = shadowOf((android.webkit.WebView) ((WebView) main.findViewById(R.id.contentWebView)).getView());
        for (long end = System.currentTimeMillis() + 30000; page.getLastLoadedUrl() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ((CSQQPay) page.getJavascriptInterface("QQPay")).getPayUrl(PAY);
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
    }

    private static ShadowWebView web(WebViewActivity activity) {
        WebView x5 = activity.findViewById(R.id.webview);
        return shadowOf((android.webkit.WebView) x5.getView());
    }

    @Test
    public void payPageLoadsTheUrlWithTheBoxRefererAndClosesOnThePayResult() throws Exception {
        WebViewActivity pay = openThroughBridge();
        ShadowWebView web = web(pay);
        assertEquals(PAY, web.getLastLoadedUrl());
        assertEquals("http://wap-box.game-portal.example/", web.getLastAdditionalHttpHeaders().get("Referer"));

        ((CSPay) web.getJavascriptInterface("Pay")).payResult("success");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertTrue(pay.isFinishing());
    }

    @Test
    public void payLinksGoToTheirAppsOnlyWhenInstalled() throws Exception {
        WebViewActivity pay = openThroughBridge();
        ShadowWebView web = web(pay);
        WebViewClient client = web.getWebViewClient();
        android.webkit.WebView view = (android.webkit.WebView) ((WebView) pay.findViewById(R.id.webview)).getView();

        assertTrue(client.shouldOverrideUrlLoading(view, "alipays://platformapi/startapp?x=1"));
        assertNull(shadowOf(pay).getNextStartedActivity());
        assertEquals("请安装支付宝客户端", ShadowToast.getTextOfLatestToast());

        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        shadowOf(pay.getPackageManager()).installPackage(wx);
        assertTrue(client.shouldOverrideUrlLoading(view, "weixin://wap/pay?prepayid=1"));
        assertEquals("weixin://wap/pay?prepayid=1", shadowOf(pay).getNextStartedActivity().getDataString());

        assertTrue(client.shouldOverrideUrlLoading(view, "https://wap-box.game-portal.example/next.php"));
        assertEquals("https://wap-box.game-portal.example/next.php", web.getLastLoadedUrl());
        assertFalse(pay.isFinishing());
        client.shouldOverrideUrlLoading(view, "http://www.game-portal.example/last_server.php");
        assertTrue(pay.isFinishing());
    }
}
