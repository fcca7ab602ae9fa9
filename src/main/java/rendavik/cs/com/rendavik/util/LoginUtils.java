/*
 * Fetches the shell-package configuration for the current game with a POST request, then decides
 * in the response callback what the passed-in WebView shows. A body of "[]" replays the login URL
 * cached in preferences by an earlier success. Any other body is parsed into a login URL with
 * device parameters appended, cached under "loginUrl", and followed by JavaScript bridges and a
 * URL-intercepting client on the WebView. After each response the welcome image and the WebView
 * are toggled so that one is visible and the other gone. Constants.ISH5PAGESDK picks which
 * response field supplies the base URL and whether a version gate applies.
 */
package rendavik.cs.com.rendavik.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.Toast;

import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import rendavik.cs.com.rendavik.app.CSContact;
import rendavik.cs.com.rendavik.app.CSDownloadGame;
import rendavik.cs.com.rendavik.app.CSQQPay;
import rendavik.cs.com.rendavik.app.CopyCard;
import rendavik.cs.com.rendavik.app.JSUtils;
import rendavik.cs.com.rendavik.common.Constants;
import rendavik.cs.com.rendavik.common.http.CSMasterHttpCallBack;
import rendavik.cs.com.rendavik.http.CSHttpRequestAsyTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtils {


    /**
     * Lazily created single instance; volatile so that a thread reading it outside the lock in
     * getInstance sees a fully constructed object once another thread has published it.
     */
    private static volatile LoginUtils loginUtils = null;

    /**
     * Serves only as the monitor for getInstance; a zero-length array is enough for that.
     */
    private static Object[] objects = new Object[0];
    private String appId;

    /**
     * Double-checked locking: the outer null test skips the lock after the first creation, and the
     * inner test stops two threads that both passed the outer test from each creating an instance.
     */
    public static LoginUtils getInstance() {
        if (loginUtils == null) {
            synchronized (objects) {
                if (loginUtils == null) {
                    loginUtils = new LoginUtils();
                }
            }
        }
        return loginUtils;
    }

    /**
     * Holds the dialog from the most recent startLogin call so the asynchronous callbacks below
     * can dismiss it.
     */
    private Dialog progressDialog;

    /**
     * Returns right after sending the request; every view change happens later in the callback.
     * device_imei and referer are concatenated into the URL as given, without the URL encoding
     * applied to carrier and model.
     */
    public void startLogin(final Activity context, final ImageView iv_welcome, final WebView contentWebView, final String device_imei, final String referer) {
        Log.e("tag", "版本号：" + DevicesUtil.getVersionCode(context));
        // The same game id is sent as game_id here and appended again later as the game parameter
        // of the login URL.
        String gameId = ChannelUtil.loadConfig(context);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("game_id", gameId);
        // api_code selects which server operation handles this POST.
        map.put("api_code", "shellPackageConfig");

        // The dismiss listener is empty, so dismissing the dialog changes no state here.
        progressDialog = DialogUtils.showProgress(context, "数据加载ing...", new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        CSHttpRequestAsyTask.newInstance().doPost(Constants.URL_GET_GAMEURL, map, new CSMasterHttpCallBack() {
            @Override
            public void onCancel() {
                if (null != progressDialog) {
                    progressDialog.dismiss();
                }
            }

            @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
            @Override
            public void onResponse(String response) {
                // Dismissed first so that every branch below runs with the dialog already gone.
                DialogUtils.dismiss(progressDialog);
                if (response != null) {
                    // Exactly "[]" means no fresh configuration: the URL cached by the last
                    // successful response is loaded, and with no cached URL the welcome image
                    // stays and an error toast appears.
                    if (response.equals("[]")) {
                        String loginUrl = (String) SharedPreferenceUtil.getPreference(context, "loginUrl", "");
                        if (loginUrl != null && !loginUrl.equals("")) {
                            L.e("tag", "保存url:" + loginUrl);
                            contentWebView.loadUrl(loginUrl);
                            iv_welcome.setVisibility(View.GONE);
                            contentWebView.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(context, "请求失败，请检查网络重试!", Toast.LENGTH_LONG).show();
                            iv_welcome.setVisibility(View.VISIBLE);
                            contentWebView.setVisibility(View.GONE);
                        }

                    } else {
                        // The analytics login event and user id are reported before parsing, so
                        // they are sent even if the JSON below fails.
                        try {
                            ToutiaoSDKUtils.collectToutiaoLogin(context, "mobile");
                            String tt_username = (String) SharedPreferenceUtil.getPreference(context, "tt_username", "");
                            if (!TextUtils.isEmpty(tt_username)) {
                                ToutiaoSDKUtils.setUserUniqueID(tt_username);
                            }
                            // Views switch before parsing; the JSONException handler switches them
                            // back if parsing fails.
                            iv_welcome.setVisibility(View.GONE);
                            contentWebView.setVisibility(View.VISIBLE);
                            L.e("tag", response);
                            JSONObject jsonObject = new JSONObject(response);
                            // Stays empty if UTF-8 encoding throws; that empty value is then
                            // cached, and a later "[]" response then takes the error path.
                            String url = "";
                            try {
                                // Carrier and model are URL-encoded because they can contain
                                // spaces or non-ASCII text. Parameters are joined with & rather
                                // than ?, so the base URL is expected to already carry a query
                                // string.
                                String device_carrier = URLEncoder.encode(DevicesUtil.getCarrierType(context), "utf-8");
                                String device_model = URLEncoder.encode(DevicesUtil.getPhoneModel(), "utf-8");
                                if (Constants.ISH5PAGESDK) {
                                    // H5 mode takes the base from data.game_url and appends a
                                    // millisecond timestamp, so each launch yields a different
                                    // URL, e.g. "…?a=1" becomes
                                    // "…?a=1&device_imei=…&referer=…&timestamp=…".
                                    url = jsonObject.getJSONObject("data").getString("game_url") + "&device_imei=" + device_imei + "&referer=" + referer + "&lm=" + referer + "&device_carrier=" + device_carrier + "&device_model=" + device_model + "&device_network=" + DevicesUtil.buildNetworkState(context) + "&device_os=android&game=" + ChannelUtil.loadConfig(context) + "&devices_oaid=" + OaIdUtils.getOAID()+"&timestamp="+System.currentTimeMillis();
                                } else {
                                    // Other mode takes the base from the top-level ext4 field and
                                    // adds platform=3, with no timestamp.
                                    url = jsonObject.getString("ext4") + "&device_imei=" + device_imei + "&referer=" + referer + "&lm=" + referer + "&device_carrier=" + device_carrier + "&device_model=" + device_model + "&device_network=" + DevicesUtil.buildNetworkState(context) + "&device_os=android&game=" + ChannelUtil.loadConfig(context) + "&platform=3&devices_oaid=" + OaIdUtils.getOAID();
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            Log.e("tag", "登录链接：" + url);
                            // Cached for the "[]" fallback on later launches.
                            SharedPreferenceUtil.savePreference(context, "loginUrl", url);
                            // Both branches register the same bridges and URL client; the non-H5
                            // branch first adds a Contact bridge and a version gate.
                            if (Constants.ISH5PAGESDK) {//H5单机页面SDK
                                // Each object is exposed to page JavaScript under the given name,
                                // e.g. window.DownloadGame.
                                contentWebView.addJavascriptInterface(new CSDownloadGame(context), "DownloadGame");
                                // In this branch the computed url is used only for logging and the
                                // cache; the WebView loads a fixed address.
                                contentWebView.loadUrl("https://dev-box.example/");
                                contentWebView.addJavascriptInterface(new CopyCard(context), "PrtScFun");
                                contentWebView.addJavascriptInterface(new CSQQPay(context), "QQPay");
                                // JSUtils also receives the WebView and the same address loaded
                                // above.
                                contentWebView.addJavascriptInterface(new JSUtils(context, contentWebView, "https://dev-box.example/"), "AndroidUtils");
                                contentWebView.setWebViewClient(new WebViewClient() {
                                    @Override
                                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                                        Log.e("tag", "拦截：url:" + url);

                                        //  Handle telephone
                                        if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:") || url.startsWith("smsto:")) {
                                            Log.e("tag", "电话");
                                            return true;
                                        } else if (url.contains("last_server.php")) {
                                            context.finish();
                                            return true;
                                        } else if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                                            try {
                                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                            } catch (Exception e) {
                                                Log.e("tag", e.toString());
                                                Toast.makeText(context, "无法打开支付应用", Toast.LENGTH_LONG).show();
                                            }
                                            return true;
                                        } else if (url.startsWith("weixin://wap/pay?")) {
                                            try {
                                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                            } catch (Exception e) {
                                                Log.e("tag", e.toString());
                                            }
                                            return true;
                                        } else if (url.startsWith("mqqapi://forward/url?")) {
                                            try {
                                                Intent intent = new Intent();
                                                intent.setAction(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse(url));
                                                context.startActivity(intent);
                                            } catch (Exception e) {
                                                Log.e("tag", e.toString());
                                                Toast.makeText(context, "无法打开QQ", Toast.LENGTH_LONG).show();
                                            }
                                            return true;
                                        } else if (url != null && !url.startsWith("https://") && !url.startsWith("http://")) {
                                            return true;
                                        }
                                        // Plain http and https URLs fall through and load in the
                                        // WebView.
                                        return false;
                                    }

                                    @SuppressLint("NewApi")
                                    @Override
                                    public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
                                        // The load that hit the certificate error is cancelled; on
                                        // API 21 and above, mixed-content mode is also set to
                                        // always allow for later loads in this WebView.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            contentWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                                        }
                                        handler.cancel();
                                    }
                                });
                            } else {
                                // Registered before the version check, so this bridge is present
                                // even when only the update page is shown.
                                contentWebView.addJavascriptInterface(new CSContact(context), "Contact");
                                // ext1 is compared with the local version code; if the field is
                                // missing, getInt throws and the JSONException handler restores
                                // the welcome screen.
                                int ext1 = jsonObject.getInt("ext1");
                                Log.e("tag", "后台获取版本号：" + ext1);
                                // Example: local version code 5 and ext1 6 loads the ext8 page and
                                // returns, skipping every bridge and the client below; with 6 and
                                // 6 the login setup goes ahead.
                                if (DevicesUtil.getVersionCode(context) < ext1) {
                                    String ext8 = jsonObject.getString("ext8");
                                    contentWebView.loadUrl(ext8);
                                    return;
                                }
                                contentWebView.addJavascriptInterface(new CSDownloadGame(context), "DownloadGame");
                                contentWebView.loadUrl("https://dev-box.example/");
                                contentWebView.addJavascriptInterface(new CopyCard(context), "PrtScFun");
                                contentWebView.addJavascriptInterface(new CSQQPay(context), "QQPay");
                                contentWebView.addJavascriptInterface(new JSUtils(context, contentWebView, "https://dev-box.example/"), "AndroidUtils");
                                // Same interception and certificate handling as the H5 branch
                                // above.
                                contentWebView.setWebViewClient(new WebViewClient() {
                                    @Override
                                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                                        Log.e("tag", "拦截：url:" + url);

                                        //  Handle telephone
                                        if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:") || url.startsWith("smsto:")) {
                                            Log.e("tag", "电话");
                                            return true;
                                        } else if (url.contains("last_server.php")) {
                                            context.finish();
                                            return true;
                                        } else if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                                            try {
                                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                            } catch (Exception e) {
                                                Log.e("tag", e.toString());
                                                Toast.makeText(context, "无法打开支付应用", Toast.LENGTH_LONG).show();
                                            }
                                            return true;
                                        } else if (url.startsWith("weixin://wap/pay?")) {
                                            try {
                                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                            } catch (Exception e) {
                                                Log.e("tag", e.toString());
                                            }
                                            return true;
                                        } else if (url.startsWith("mqqapi://forward/url?")) {
                                            try {
                                                Intent intent = new Intent();
                                                intent.setAction(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse(url));
                                                context.startActivity(intent);
                                            } catch (Exception e) {
                                                Log.e("tag", e.toString());
                                                Toast.makeText(context, "无法打开QQ", Toast.LENGTH_LONG).show();
                                            }
                                            return true;
                                        } else if (url != null && !url.startsWith("https://") && !url.startsWith("http://")) {
                                            return true;
                                        }
                                        return false;
                                    }

                                    @SuppressLint("NewApi")
                                    @Override
                                    public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            contentWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                                        }
                                        handler.cancel();
                                    }
                                });
                            }

                        } catch (JSONException e) {
                            // A missing field or a malformed body lands here and restores the
                            // welcome image with an error toast.
                            e.printStackTrace();
                            Toast.makeText(context, "请求失败，请检查网络重试!", Toast.LENGTH_LONG).show();
                            iv_welcome.setVisibility(View.VISIBLE);
                            contentWebView.setVisibility(View.GONE);
                        }
                    }

                } else {
                    // A null body is treated like a network failure.
                    Toast.makeText(context, "请求失败，请检查网络重试!", Toast.LENGTH_LONG).show();
                    iv_welcome.setVisibility(View.VISIBLE);
                    contentWebView.setVisibility(View.GONE);
                }
            }
        });
    }
}
