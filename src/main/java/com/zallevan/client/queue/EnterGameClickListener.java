package com.zallevan.client.queue;

import android.view.View;

class EnterGameClickListener implements View.OnClickListener {
    final AcsQueueDialogActivity activity;

    EnterGameClickListener(AcsQueueDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Takes the turn: the countdown stops and the stream is started; onPlaying closes the dialog.
        activity.handler.removeCallbacksAndMessages(null);
        activity.startPlay();
    }
}
