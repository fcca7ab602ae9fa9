package com.bytedance.applog;

import android.content.Context;

/** Stand-in for the attribution analytics SDK (not served): its calls are taken and dropped. */
public class AppLog {

    public static void init(Context context, InitConfig config) {
    }

    public static void setOaidObserver(IOaidObserver observer) {
    }

    public static void setUserUniqueID(String id) {
    }
}
