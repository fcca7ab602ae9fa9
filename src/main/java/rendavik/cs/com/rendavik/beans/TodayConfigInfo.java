/*
 * Holds the Toutiao config values as plain strings. Only appId and is_switch have getters, so
 * appKey and appName can be set but not read back through this class.
 */
package rendavik.cs.com.rendavik.beans;

/**
 * 今日头条配置
 */
public class TodayConfigInfo {
    private String appId;
    private String appKey;
    private String appName;
    private String is_switch;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getIs_switch() {
        return is_switch;
    }

    public void setIs_switch(String is_switch) {
        this.is_switch = is_switch;
    }
}
