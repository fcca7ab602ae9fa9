package com.zallevan.client.queue;

import android.view.View;

import com.zallevan.client.api.CloudAppDefaultQueueUiListener;
import com.zallevan.client.api.CloudAppQueueListener;

class KnowClickListener implements View.OnClickListener {
    final AcsQueueDialogActivity activity;

    KnowClickListener(AcsQueueDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Keeps queuing in the background: position updates stop showing the dialog until the next join.
        CloudAppQueueListener listener = QueueController.getInstance().getListener();
        if (listener instanceof CloudAppDefaultQueueUiListener) {
            ((CloudAppDefaultQueueUiListener) listener).onQueuingBackground();
        }
        activity.finish();
    }
}
