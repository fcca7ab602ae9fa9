package com.zallevan.client.queue;

import android.view.View;

class QuitQueueClickListener2 implements View.OnClickListener {
    final AcsQueueDialogActivity activity;

    QuitQueueClickListener2(AcsQueueDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Leaves the queue from the position view, and closes the dialog.
        activity.quitQueue();
        activity.finish();
    }
}
