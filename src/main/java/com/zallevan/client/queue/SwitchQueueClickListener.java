package com.zallevan.client.queue;

import android.os.Bundle;
import android.view.View;

import com.zallevan.client.api.CloudAppQueueHelper;

class SwitchQueueClickListener implements View.OnClickListener {
    final AcsQueueDialogActivity activity;
    final Bundle bundle;

    SwitchQueueClickListener(AcsQueueDialogActivity activity, Bundle bundle) {
        this.activity = activity;
        this.bundle = bundle;
    }

    @Override
    public void onClick(View v) {
        // Leaves the current queue and joins the queue of the new package.
        activity.showQueuing(activity);
        new CloudAppQueueHelper().switchQueue(bundle);
    }
}
