package com.zallevan.client.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Message 0xff00 renews the token and schedules the next renewal.
 */
class RenewalTokenHandler extends Handler {

    RenewalTokenHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0xff00) {
            PlayerEventHub.renew();
            RenewalTokenScheduler.start(-1, -1);
        }
    }
}
