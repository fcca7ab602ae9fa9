package com.sq.sdk.zennorio.callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches the home and recents keys through the system-dialogs broadcast, from construction
 * until unregister.
 */
public class DeviceKeyMonitor extends BroadcastReceiver {

    public interface OnKeyListener {
        void onHomeClick();

        void onRecentClick();
    }

    private final Context context;
    private final OnKeyListener listener;

    public DeviceKeyMonitor(Context context, OnKeyListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.context.registerReceiver(this, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String reason = intent.getStringExtra("reason");
        if ("homekey".equals(reason)) {
            listener.onHomeClick();
        } else if ("recentapps".equals(reason)) {
            listener.onRecentClick();
        }
    }

    public void unregister() {
        context.unregisterReceiver(this);
    }
}
