package com.zallevan.client.queue;

import android.content.Context;
import android.os.Bundle;

import com.zallevan.client.request.RequestFactory;

/**
 * Leaves the queue the stored request is in, on the server side.
 */
class QuitQueueTask implements Runnable {
    final Context context;
    final Bundle bundle;

    QuitQueueTask(QueueController controller, Context context, Bundle bundle) {
        this.context = context;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        RequestFactory.getRequest().quitQueue(context, bundle);
    }
}
