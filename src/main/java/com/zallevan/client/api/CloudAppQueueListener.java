package com.zallevan.client.api;

import android.os.Bundle;

/**
 * Queue state callbacks, called on the main thread by QueueController. A listener must show the
 * join, the position, the turn and the switch prompt; playing, quitting and failure are optional.
 */
public abstract class CloudAppQueueListener {

    public abstract void onJoinQueue(Bundle data);

    public abstract void onQueuing(Bundle data, int queuePos);

    public abstract void onQueueTurn(Bundle data, boolean optimal, boolean immediately);

    public abstract void onSwitchQueue(Bundle data);

    public void onPlaying() {
    }

    public void onQuitQueue(Bundle data) {
    }

    public void onFailure(int code, String msg) {
    }
}
