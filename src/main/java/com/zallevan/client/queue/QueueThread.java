package com.zallevan.client.queue;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Worker thread of the queue when the player service has no looper yet. Its handler is set on the
 * controller as soon as the thread runs, before start() returns.
 */
class QueueThread extends HandlerThread {
    private final QueueController controller;

    QueueThread(QueueController controller, String name) {
        super(name);
        this.controller = controller;
    }

    @Override
    public synchronized void start() {
        super.start();
        controller.threadHandler = new Handler(getLooper(), controller);
    }
}
