package cs.wexin.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for the QQ/WeChat login wrapper, a sign-in service that is not available: no QQ or
 * WeChat app is asked. A login answers on the main thread through the callback the app gives,
 * with an access token (and WeChat open id) of the stand-in's own making; a QQ login without a QQ
 * app id is cancelled, and logout forgets the QQ session.
 */
public class TencentLogin {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static String qqToken;

    public static void qqLogin(Activity activity, String appId, final QQLoginCallBack callBack) {
        if (appId == null || appId.isEmpty()) {
            MAIN.post(callBack::onCancel);
            return;
        }
        synchronized (TencentLogin.class) {
            if (qqToken == null) {
                qqToken = newId();
            }
        }
        final QQInfo info = new QQInfo(qqToken);
        MAIN.post(() -> callBack.onResponse(info));
    }

    public static synchronized void qqLogout(Activity activity) {
        qqToken = null;
    }

    public static void wxLogin(final WXLoginCallBack callBack) {
        final WXUserInfo info = new WXUserInfo(newId(), "o" + newId().substring(0, 27));
        MAIN.post(() -> callBack.onWxLoginSuccess(info));
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }
}
