/*
 * Bridges the payment page to the app. The page calls payResult with a code, and on the UI thread
 * the user sees a toast while a broadcast limited to this app's package is sent.
 */
package rendavik.cs.com.rendavik.app;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.tencent.smtt.sdk.WebView;

/**
 * 支付页的 JS 对象 Pay：页面通知支付结果，发出关闭支付页的广播
 */
public class CSPay {

    private Activity activity;

    public CSPay(Activity activity, WebView webView) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void payResult(final String resultCode) {
        Log.e("tag", "支付结果：" + resultCode);
        // JavaScript interface calls arrive on a background thread, so the toast and the broadcast
        // are posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only "success", in any letter case, counts as paid; any other code, null
                // included, shows the cancel text.
                Toast.makeText(activity, "success".equalsIgnoreCase(resultCode) ? "支付成功" : "支付取消", Toast.LENGTH_LONG).show();
                activity.sendBroadcast(new Intent("www.9377.com.web_respone").setPackage(activity.getPackageName()));
            }
        });
    }
}
