package com.zallevan.client.queue;

import android.view.View;

class SwitchWaitClickListener implements View.OnClickListener {
    final AcsQueueDialogActivity activity;

    SwitchWaitClickListener(AcsQueueDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Stays in the current queue: the spinner shows again and polling resumes.
        activity.showQueuing(activity);
        activity.pollQueue();
    }
}
