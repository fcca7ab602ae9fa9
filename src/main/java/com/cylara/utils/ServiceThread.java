/*
 * A HandlerThread that brackets its message loop with ServiceEx hooks: handleSetupService runs on
 * the worker before any message is handled, and handleReleaseService runs after quit ends the
 * loop.
 */
package com.cylara.utils;

import android.os.HandlerThread;

class ServiceThread extends HandlerThread {
    final ServiceEx owner;

    ServiceThread(ServiceEx owner, String tag) {
        super(tag);
        this.owner = owner;
    }

    @Override
    protected void onLooperPrepared() {
        owner.handleSetupService();
    }

    @Override
    public void run() {
        // super.run returns only after the looper quits, so the release hook runs last on this
        // thread.
        super.run();
        owner.handleReleaseService();
    }
}
