package com.sq.sdk.zennorio;

/**
 * The SDK's log, over Android's; setEnable(false) silences it.
 */
public final class Log {
    private static boolean enable = true;

    private Log() {
    }

    public static void setEnable(boolean enabled) {
        enable = enabled;
    }

    public static void d(String tag, String msg) {
        if (enable) android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (enable) android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (enable) android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (enable) android.util.Log.e(tag, msg);
    }
}
