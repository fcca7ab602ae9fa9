package com.zallevan.client.api;

import android.os.Bundle;

import com.zallevan.client.queue.QueueController;
import com.cylara.acsdk.widget.PlayerFragment;

/**
 * What a queue UI may ask of the queue: poll again, quit, refuse the turn, take the turn, or
 * switch to another package.
 */
public class CloudAppQueueHelper {

    public void pollingQueue() {
        QueueController.getInstance().pollQueue();
    }

    public void quitQueue(boolean notify) {
        QueueController.getInstance().quitQueueWithResult(notify);
    }

    public void refusedQueue() {
        QueueController.getInstance().refuseQueue();
    }

    public void startPlay(PlayerFragment playerFragment) {
        QueueController.getInstance().setFragmentAndStart(playerFragment);
    }

    public void switchQueue(Bundle bundle) {
        QueueController.getInstance().startWithBundle(bundle);
    }
}
