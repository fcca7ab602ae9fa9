package cs.wexin.sdk;

/** Stand-in for the QQ/WeChat login wrapper's WeChat login result (the wrapper is not available). */
public class WXUserInfo {

    private final String access_token;
    private final String openId;

    WXUserInfo(String accessToken, String openId) {
        this.access_token = accessToken;
        this.openId = openId;
    }

    public String getAccess_token() {
        return access_token;
    }

    public String getOpenId() {
        return openId;
    }
}
