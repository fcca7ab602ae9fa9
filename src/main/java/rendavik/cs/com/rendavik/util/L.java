/*
 * Sends error-level messages to Logcat under the caller's tag.
 */
package rendavik.cs.com.rendavik.util;

import android.util.Log;

/**
 * 日志
 */
public class L {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
