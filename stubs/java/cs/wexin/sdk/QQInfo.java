package cs.wexin.sdk;

/** Stand-in for the QQ/WeChat login wrapper's QQ login result (the wrapper is not available). */
public class QQInfo {

    private final String access_token;

    QQInfo(String accessToken) {
        this.access_token = accessToken;
    }

    public String getAccess_token() {
        return access_token;
    }
}
