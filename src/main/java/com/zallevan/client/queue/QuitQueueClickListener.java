package com.zallevan.client.queue;

import android.view.View;

class QuitQueueClickListener implements View.OnClickListener {
    final AcsQueueDialogActivity activity;

    QuitQueueClickListener(AcsQueueDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Leaves the queue while it is still joining, and closes the dialog.
        activity.quitQueue();
        activity.finish();
    }
}
