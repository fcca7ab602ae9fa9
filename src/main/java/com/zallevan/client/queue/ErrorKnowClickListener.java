/*
 * Closes the queue dialog when its failure view is acknowledged. It does not leave the queue or
 * call any listener.
 */
package com.zallevan.client.queue;

import android.view.View;

class ErrorKnowClickListener implements View.OnClickListener {
    final AcsQueueDialogActivity activity;

    ErrorKnowClickListener(AcsQueueDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Closes the failure view.
        activity.finish();
    }
}
