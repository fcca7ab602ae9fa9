package com.sq.sdk.zennorio;

import android.app.Activity;
import android.view.View;

/**
 * The host's listener for a session: code 200 or 400 with a JSON message.
 */
public interface ICloudSdkListener {
    boolean onMessage(int code, String json);

    default void onPayment(Activity activity, String info) {
    }

    /**
     * @return true when the host handled the click
     */
    default boolean onMenuClick(Activity activity, View view) {
        return false;
    }
}
