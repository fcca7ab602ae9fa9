package com.zallevan.client.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ixdevia.launcher.PlayerLauncher;

/**
 * Every 60 s (message 5010) reads the remaining trial time of the request again; start queues the
 * next poll.
 */
class ExpiredTimerHandler extends Handler {
    final ExpiredTimer timer;

    ExpiredTimerHandler(ExpiredTimer timer) {
        super(Looper.getMainLooper());
        this.timer = timer;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 5010) {
            timer.start(PlayerLauncher.getInstance().getRequestBundle());
        }
    }
}
