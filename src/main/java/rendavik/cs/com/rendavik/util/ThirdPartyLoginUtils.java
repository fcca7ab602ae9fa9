/*
 * Forwards QQ and WeChat login, and QQ logout, to TencentLogin. QQ login first reads the QQ app id
 * from the project config loaded for the activity. Login results come back through the callback
 * the caller gives.
 */
package rendavik.cs.com.rendavik.util;

import android.app.Activity;

import cs.wexin.sdk.QQLoginCallBack;
import cs.wexin.sdk.TencentLogin;
import cs.wexin.sdk.WXLoginCallBack;

/**
 * QQ、微信第三方登录
 */
public class ThirdPartyLoginUtils {

    public static void QQLogin(Activity activity, QQLoginCallBack callBack) {
        TencentLogin.qqLogin(activity, cs.wexin.sdk.ConfigUtils.loadProConfig(activity).getQQAppId(), callBack);
    }

    public static void WXLogin(WXLoginCallBack callBack) {
        TencentLogin.wxLogin(callBack);
    }

    public static void qqLogout(Activity activity) {
        TencentLogin.qqLogout(activity);
    }
}
