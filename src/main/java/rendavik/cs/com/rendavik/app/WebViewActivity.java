/*
 * Loads the page URL passed as the "url" extra into a full-screen Tencent smtt WebView and passes
 * payment links from it to installed apps. Link loads are intercepted: Alipay and WeChat pay
 * schemes open their apps when installed, http links are reloaded with a fixed Referer header, and
 * a last_server.php link finishes the Activity. A CSPay object is exposed to the page as "Pay".
 * The Activity also finishes on the response broadcast, a tap on the cancel text, or any non-null
 * result in onActivityResult. The receiver registered in onCreate is unregistered in onDestroy.
 */
package rendavik.cs.com.rendavik.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import rendavik.cs.com.rendavik.R;
import rendavik.cs.com.rendavik.util.CommonUtil;
import rendavik.cs.com.rendavik.util.L;

import java.util.HashMap;
import java.util.Map;

/*
* 用来响应微信支付，内含支付宝支付
* */

public class WebViewActivity extends Activity implements View.OnClickListener {

    private WebView webView;
    private TextView tvCancel;
    private RelativeLayout rlCancel;
    private Button btn;

    /**
     * 接收关闭页面的广播
     */
    private UpBroadCast broad = new UpBroadCast();
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //设置全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 隐藏虚拟按键，并且全屏
        View decorView = getWindow().getDecorView();
        // IMMERSIVE keeps the bars hidden until the user swipes from an edge; the LAYOUT_ flags
        // lay content out behind the hidden bars.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        decorView.setSystemUiVisibility(uiOptions);

        setContentView(R.layout.webview_layout);

        //注册广播
        IntentFilter filter = new IntentFilter();
        // UpBroadCast.onReceive checks the same action string again.
        filter.addAction("www.9377.com.web_respone");
        // Android 13起动态注册须声明是否导出；只收本应用（Pay对象）发出的广播
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(broad, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broad, filter);
        }

        rlCancel = findViewById(R.id.rl_cancel);

        tvCancel = findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(this);

        webView = findViewById(R.id.webview);

        // Color 0 is fully transparent, so the layout behind shows until the page draws.
        webView.setBackgroundColor(0);

        // The extra is not checked before the load at the end of onCreate.
        url = getIntent().getStringExtra("url");
        L.e("tag","获取加载url:"+url);
        //开启所有的浏览器所需功能
        webviewSetting();
        // Added before the first loadUrl so the first page can already call Pay.
        webView.addJavascriptInterface(new CSPay(this,webView),"Pay");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Log.e("shouldOverrideUrl", "---shouldOverrideUrlLoading---" + url);
                // finish does not return from this method, so the checks below still run and an
                // http link is loaded as the Activity closes.
                if (url.contains("last_server.php")){
                    finish();
                }


                // Any URL starting with alipay is consumed (returns true) whether the app opens,
                // is missing or the launch throws.
                if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                    try {

                        if (CommonUtil.isAlipayInstall(WebViewActivity.this)){
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }else{
                            Toast.makeText(WebViewActivity.this,"请安装支付宝客户端",Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                    }

                    return true;
                }

                if (url.startsWith("weixin://wap/pay?")) {
                    try {

                        if (CommonUtil.isWxInstall(WebViewActivity.this)){
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        startActivity(intent);
                        }else{
                            Toast.makeText(WebViewActivity.this,"请安装微信客户端",Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {
                    }

                    return true;
                }

                // http links are loaded again with the Referer header instead of by the WebView's
                // default handling; because every path returns true, links with any other scheme
                // are never loaded.
                if (url.startsWith("http") || url.startsWith("https")) {
                    //加载cookie
                    Map<String, String> extraHeaders = new HashMap<>();
                    extraHeaders.put("Referer", "http://wap-box.game-portal.example/");
                    view.loadUrl(url, extraHeaders);
                }

                return true;
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // 证书有误时不继续加载
                sslErrorHandler.cancel();
            }
        });
        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("Referer", "http://wap-box.game-portal.example/");
        // The first load carries the same Referer header as the intercepted links.
        webView.loadUrl(url, extraHeaders);

    }


    public void webviewSetting() {
        WebSettings settings = webView.getSettings();
        // 如果访问的页面中要与Javascript交互，则webview必须设置支持Javascript
        settings.setJavaScriptEnabled(true);
        // 设置支持dom storage
        settings.setDomStorageEnabled(true);
        // 设置允许访问文件数据
        settings.setAllowFileAccess(true);
        //支持缩放
        settings.setBuiltInZoomControls(true);
        //支持应用缓存
        settings.setAppCacheEnabled(true);
        // 缓存模式如下：(缓存相关)
        // LOAD_CACHE_ONLY: 不使用网络，只读取本地缓存数据
        // LOAD_DEFAULT: （默认）根据cache-control决定是否从网络上取数据。
        // LOAD_NO_CACHE: 不使用缓存，只从网络获取数据.
        // LOAD_CACHE_ELSE_NETWORK，只要本地有，无论是否过期，或者no-cache，都使用缓存中的数据。
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        //定位权限相关
        settings.setGeolocationEnabled(true);
        // 设置支持自动打开新窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // setMediaPlaybackRequiresUserGesture exists only from API 17; false lets media start
        // without a tap.
        if (Build.VERSION.SDK_INT >= 17)
            settings.setMediaPlaybackRequiresUserGesture(false);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;

        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.e("tag", "微信支付回调dd");
        // A null data Intent returns without finishing; any other result finishes after a toast,
        // success only when the resultCode extra equals "success" in any letter case.
        if (data == null) {
            return;
        }
        String respone = data.getExtras().getString("resultCode");

        if (!TextUtils.isEmpty(respone) && respone.equalsIgnoreCase("success")) {
            Log.e("tag", "Webactivity回调支付成功");
            Toast.makeText(WebViewActivity.this, "支付成功", Toast.LENGTH_LONG).show();
            finish();
        } else {
            Toast.makeText(WebViewActivity.this, "支付取消", Toast.LENGTH_LONG).show();
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registration in onCreate; unregisterReceiver throws
        // IllegalArgumentException if the receiver was never registered.
        unregisterReceiver(broad);
    }


    /**
     * Non-static inner class, so onReceive can call finish on the enclosing Activity.
     */
    class UpBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("www.9377.com.web_respone")) {
                finish();
            }
        }

    }
}
