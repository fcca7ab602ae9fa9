package cs.wexin.sdk;

/** Stand-in for the QQ/WeChat login wrapper's WeChat result callback (the wrapper is not available). */
public interface WXLoginCallBack {
    void onWxLoginSuccess(WXUserInfo wxUserInfo);
}
