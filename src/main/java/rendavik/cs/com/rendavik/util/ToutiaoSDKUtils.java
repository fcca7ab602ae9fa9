/*
 * Gates AppLog analytics on the today_is_switch property in the h5game.properties asset. Each
 * reporting method re-reads that file through getConfigInfo and acts only when the value is
 * exactly "true". initToutiao stores the context that setUserUniqueID, collectToutiaoRegister and
 * collectToutiaoPay use, so it must run before them. It also registers the OAID observer whose
 * result getOaid returns.
 */
package rendavik.cs.com.rendavik.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.IOaidObserver;
import com.bytedance.applog.InitConfig;

import rendavik.cs.com.rendavik.beans.TodayConfigInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ToutiaoSDKUtils {
    /**
     * Channel passed to AppLog when the caller supplies none.
     */
    private static final String defautChannel = "H5_9377";
    /**
     * Set by initToutiao, even when the switch is off, and used by the methods that take no
     * Context.
     */
    private static Context mContext;
    public static boolean switch_sdk=true;

    public static void initToutiao(Context context, String channel) {
        mContext = context;
        // today_is_switch is read without a default, so a missing key ends here with AppLog left
        // uninitialized; any value other than "true" skips it as well. Each getConfigInfo call
        // reopens and parses the asset, so this method can read the file three times.
        if (TextUtils.isEmpty(getConfigInfo(mContext).getIs_switch())) {
            return;
        }
        if (getConfigInfo(mContext).getIs_switch().equals("true")){
            Log.e("tag", "初始化头条");
            if (TextUtils.isEmpty(channel)) {
                channel = defautChannel;
            }
            InitConfig config = new InitConfig(getConfigInfo(mContext).getAppId(), channel);
            config.setUriConfig(0);
            config.setEnablePlay(true);
            AppLog.init(mContext, config);
            AppLog.setOaidObserver(new IOaidObserver() {
                @Override
                public void onOaidLoaded(IOaidObserver.Oaid oaid) {
                    Log.e("tag", "头条返回oaid:" + oaid.id);
                    // The OAID arrives asynchronously; until this runs, getOaid returns "null".
                    iOaid = oaid;
                    strOaid = iOaid.id;
                }
            });
        }
    }

    private static IOaidObserver.Oaid iOaid;
    private static String strOaid;

    /**
     * 登录统计
     *
     * @param loginType
     */
    public static void collectToutiaoLogin(Context context, String loginType) {
        if (TextUtils.isEmpty(getConfigInfo(context).getIs_switch())) {
            return;
        }
        if (getConfigInfo(context).getIs_switch().equals("true")){
            Log.e("tag", "统计头条登录");
            // Reports a successful login of the given type.
            GameReportHelper.onEventLogin(loginType, true);
        }
    }

    public static void setUserUniqueID(String id) {
        if (TextUtils.isEmpty(getConfigInfo(mContext).getIs_switch())) {
            return;
        }
        if (getConfigInfo(mContext).getIs_switch().equals("true")){
            L.e("tag", "统计头条setUserUniqueID");
            AppLog.setUserUniqueID(id);
        }
    }

    public static void collectToutiaoRegister(String loginType) {
        if (TextUtils.isEmpty(getConfigInfo(mContext).getIs_switch())) {
            return;
        }
        if (getConfigInfo(mContext).getIs_switch().equals("true")){
            Log.e("tag", "统计头条注册");
            GameReportHelper.onEventRegister(loginType, true);
        }
    }

    public static void toutiaoResume(Context context) {
        if (TextUtils.isEmpty(getConfigInfo(context).getIs_switch())) {
            return;
        }
        if (getConfigInfo(context).getIs_switch().equals("true")){

        }
    }

    public static void toutiaoPause(Context context) {
        if (TextUtils.isEmpty(getConfigInfo(context).getIs_switch())) {
            return;
        }
        if (getConfigInfo(context).getIs_switch().equals("true")){

        }
    }

    public static void collectToutiaoPay(boolean isSucess, int price) {
        if (TextUtils.isEmpty(getConfigInfo(mContext).getIs_switch())) {
            return;
        }
        if (getConfigInfo(mContext).getIs_switch().equals("true")){
            Log.e("tag", "头条支付人数统计");
            // Only the success flag and price carry data; every other purchase field is sent as
            // null or 0.
            GameReportHelper.onEventPurchase(null, null, null, 0, null, null, isSucess, price);
        }
    }

    /**
     * 获取今日头条配置文件
     */
    public static TodayConfigInfo getConfigInfo(Context context) {
        // Builds a new object on every call. If the asset cannot be opened or read, the error is
        // only logged and the fields keep the bean's defaults.
        TodayConfigInfo configInfom = new TodayConfigInfo();
        Properties prop = new Properties();
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open("h5game.properties");
            prop.load(inputStream);
            configInfom.setAppId(prop.getProperty("today_appId", ""));
            configInfom.setAppKey(prop.getProperty("today_appKey", ""));
            configInfom.setAppName(prop.getProperty("today_appName", ""));
            configInfom.setIs_switch(prop.getProperty("today_is_switch"));
        } catch (IOException e) {
            Log.e("tag", "找不到今日头条ydsdk.properties配置文件");
        } finally {
            // Closed in finally so the stream is released both after a successful load and after
            // an IOException.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return configInfom;
    }

    public static String getOaid() {
        Log.e("tag", "获取oaid:" + strOaid);
        // Returns the four-character text "null", not a null reference, when no OAID has arrived.
        if (TextUtils.isEmpty(strOaid)) {
            return "null";
        } else {
            return strOaid;
        }
    }

}
