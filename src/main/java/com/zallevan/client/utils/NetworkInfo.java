package com.zallevan.client.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The carrier of the SIM (MCC and MNC, e.g. "46000"), which the cloud's access list is matched
 * against; "" without a SIM.
 */
public final class NetworkInfo {

    public static String getIsp(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = manager == null ? null : manager.getSimOperator();
        return operator == null ? "" : operator;
    }
}
