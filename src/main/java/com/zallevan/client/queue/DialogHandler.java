package com.zallevan.client.queue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sq.sdk.zennorio.R;

/**
 * Countdown of the turn offer: message 0 carries the seconds left, shown on the enter button and
 * re-posted each second. When it reaches 0 the offer lapses like a cancel.
 */
class DialogHandler extends Handler {
    final AcsQueueDialogActivity activity;

    DialogHandler(AcsQueueDialogActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 0) {
            return;
        }
        int seconds = (Integer) msg.obj;
        if (seconds <= 0) {
            activity.quitQueue();
            activity.finish();
            return;
        }
        activity.confirmButton.setText(activity.getString(R.string.enter_game_countdown, seconds));
        sendMessageDelayed(obtainMessage(0, seconds - 1), 1000);
    }
}
