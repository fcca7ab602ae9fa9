/*
 * Wraps the one-key phone login SDK. init registers the app id and sets OPEN. getPhoneInfo
 * pre-fetches the number only while OPEN is true and records whether the pre-fetch succeeded.
 * openLoginActivity shows the authorization page and reports each outcome to the web page through
 * javascript: calls on a Package object. The static OPEN flag is the only state the three methods
 * share, so getPhoneInfo does nothing until init has run.
 */
package rendavik.cs.com.rendavik.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.chuanglan.shanyan_sdk.OneKeyLoginManager;
import com.chuanglan.shanyan_sdk.listener.GetPhoneInfoListener;
import com.chuanglan.shanyan_sdk.listener.InitListener;
import com.chuanglan.shanyan_sdk.listener.OneKeyLoginListener;
import com.chuanglan.shanyan_sdk.listener.OpenLoginAuthListener;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;

public class ShanyanSDKUtil {
    /**
     * Set by init; false until init runs.
     */
    public static boolean OPEN;
    private static ProgressDialog progressDialog;

    public static void init(Context context) {
        if (TextUtils.isEmpty("YOUR_SHANYAN_APP_ID")) {
            Log.e("stat", "Shanyan init  null");
            OPEN = false;
        } else {
            Log.e("stat", "Shanyan init not null");
            OPEN = true;
            // The result code and text are only logged, so OPEN remains true whatever the init
            // outcome.
            OneKeyLoginManager.getInstance().init(context, "YOUR_SHANYAN_APP_ID", new InitListener() {
                @Override
                public void getInitStatus(final int code, final String result) {
                    Log.e("VVV", "初始化： code==" + code + "   result==" + result);
                    System.out.println("Shanyan init success");
                }
            });
        }
    }

    public static void getPhoneInfo(final Context context) {
        if (OPEN) {
            OneKeyLoginManager.getInstance().getPhoneInfo(new GetPhoneInfoListener() {
                @Override
                public void getPhoneInfoStatus(int code, String result) {
                    Log.e("VVV", "预取号： code==" + code + "   result==" + result);
                    // cs_has_sim is stored as true only for code 1022 and false for any other
                    // code; each pre-fetch overwrites the previous value.
                    SharedPreferenceUtil.savePreference(context, "cs_has_sim", 1022 == code);
                }
            });
        }
    }

    public static void openLoginActivity(final Context context, final WebView webView) {
        OneKeyLoginManager.getInstance().setAuthThemeConfig(ConfigUtils.getDialogUiConfig(context.getApplicationContext(), webView), ConfigUtils.getLandscapeUiConfig(context.getApplicationContext(), webView));
        // The first listener reports whether the page opened (1000 means it did); the second
        // reports what the user did on it.
        OneKeyLoginManager.getInstance().openLoginAuth(true, new OpenLoginAuthListener() {
            @Override
            public void getOpenLoginAuthStatus(int _code, String _result) {
                if (1000 == _code) {
                    Log.e("VVV", "拉起授权页成功： _code==" + _code + "   _result==" + _result);
                } else {
                    Log.e("VVV", "拉起授权页失败： _code==" + _code + "   _result==" + _result);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // If the page fails to open, the web page is told through
                    // Package.PhoneLoginError.
                    webView.loadUrl("javascript:Package.PhoneLoginError()");
                }
            }

        }, new OneKeyLoginListener() {
            @Override
            public void getOneKeyLoginStatus(int code, String result) {
                // 1011 means the user backed out of the page; it is reported as PhoneLoginClosed
                // and no token is read.
                if (1011 == code) {
                    webView.loadUrl("javascript:Package.PhoneLoginClosed()");
                    Log.e("VVV", "用户点击授权页返回： _code==" + code + "   _result==" + result);
                    return;
                }
                if (1000 == code) {
                    Log.e("VVV", "用户点击登录获取token成功： _code==" + code + "   _result==" + result);
                    // If result is not JSON or has no token field, PhoneLoginSuccess is still
                    // called with an empty string. The token is placed inside single quotes, e.g.
                    // {"token":"abc"} calls Package.PhoneLoginSuccess('abc').
                    String token = "";
                    try {
                        JSONObject tokenJo = new JSONObject(result);
                        token = tokenJo.optString("token");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    webView.loadUrl("javascript:Package.PhoneLoginSuccess('" + token + "')");
                } else {
                    // Any code other than 1000 and 1011 is reported as an error.
                    Log.e("VVV", "用户点击登录获取token失败： _code==" + code + "   _result==" + result);
                    webView.loadUrl("javascript:Package.PhoneLoginError()");
                }
            }

        });
    }
}
