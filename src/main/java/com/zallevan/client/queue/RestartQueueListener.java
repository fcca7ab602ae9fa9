/*
 * Click handler that first cancels the activity handler's pending messages, including showReady's,
 * then shows queuing, refuses the offered turn and polls again.
 */
package com.zallevan.client.queue;

import android.view.View;

class RestartQueueListener implements View.OnClickListener {
    final AcsQueueDialogActivity activity;

    RestartQueueListener(AcsQueueDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.handler.removeCallbacksAndMessages(null);
        activity.showQueuing(activity);
        activity.refuseQueue();
        activity.pollQueue();
    }
}
