package com.zallevan.client.queue;

import android.view.View;

class ReadyCancelClickListener implements View.OnClickListener {
    final AcsQueueDialogActivity activity;

    ReadyCancelClickListener(AcsQueueDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Gives up the turn: the countdown stops, the queue is left and the dialog closes.
        activity.handler.removeCallbacksAndMessages(null);
        activity.quitQueue();
        activity.finish();
    }
}
