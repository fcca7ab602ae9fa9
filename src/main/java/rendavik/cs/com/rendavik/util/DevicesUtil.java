/*
 * Reads device and network facts through static Android calls and returns them as values ready to
 * report: model, OS release, SIM operator, screen size, connection type, IMEI, Wi-Fi MAC and the
 * app's version code. Each method stands alone. The ones that ask a system service or the package
 * manager return a fixed fallback (unknown, none, an empty string or 0) instead of null when the
 * service or value is missing.
 */
package rendavik.cs.com.rendavik.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

/**
 * 设备信息
 */
public class DevicesUtil {

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    public static String getSysVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 运营商名称，无SIM卡时为unknown
     */
    public static String getCarrierType(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String name = tm == null ? null : tm.getSimOperatorName();
        // A missing telephony service, where tm is null, gives unknown in the same way as an empty
        // operator name.
        return TextUtils.isEmpty(name) ? "unknown" : name;
    }

    /**
     * 分辨率，宽*高
     */
    public static String getDisplay(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Example: a display 1080 pixels wide and 1920 high gives 1080*1920.
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    /**
     * 网络类型：WIFI、移动网络的子类型（如LTE，未知时MOBILE）或none
     */
    public static String buildNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but is not connected counts as none, the same as having no network
        // at all.
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        // Any type other than Wi-Fi falls through to its subtype name, so it is not only cellular
        // networks that land here. A type with no subtype name gives MOBILE.
        return TextUtils.isEmpty(info.getSubtypeName()) ? "MOBILE" : info.getSubtypeName();
    }

    /**
     * IMEI；没有READ_PHONE_STATE权限或系统不再提供时为空串
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The try also covers the service lookup, so callers always get a non-null string.
            String imei = tm == null ? null : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }

    @SuppressLint("HardwareIds")
    public static String getMac(Context context) {
        // WifiManager is taken from the application context, not the caller's context, so the
        // service does not keep an Activity alive.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        // A null connection info or a null MAC both give an empty string.
        return info == null || info.getMacAddress() == null ? "" : info.getMacAddress();
    }

    public static int getVersionCode(Context context) {
        try {
            // Flag 0 asks for no extra package data, and versionCode is the int field. If the
            // lookup of the app's own package fails, the method returns 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
