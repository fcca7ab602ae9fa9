package cs.wexin.sdk;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the QQ/WeChat login wrapper's settings (the wrapper is not available): the app ids
 * come from the keys qq_appId and wx_appId of assets/h5game.properties.
 */
public class ConfigUtils {

    private final String qqAppId;
    private final String wxAppId;

    private ConfigUtils(String qqAppId, String wxAppId) {
        this.qqAppId = qqAppId;
        this.wxAppId = wxAppId;
    }

    public static ConfigUtils loadProConfig(Context context) {
        Properties prop = new Properties();
        try (InputStream in = context.getAssets().open("h5game.properties")) {
            prop.load(in);
        } catch (IOException e) {
            Log.e("ConfigUtils", "h5game.properties not found");
        }
        return new ConfigUtils(prop.getProperty("qq_appId", ""), prop.getProperty("wx_appId", ""));
    }

    public String getQQAppId() {
        return qqAppId;
    }

    public String getWXAppId() {
        return wxAppId;
    }
}
