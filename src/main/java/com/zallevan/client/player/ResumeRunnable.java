package com.zallevan.client.player;

import com.zallevan.client.utils.Utils;

/**
 * Hides the system bars again once the screen is back in front.
 */
class ResumeRunnable implements Runnable {
    final AcsPlayerActivity activity;

    ResumeRunnable(AcsPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Utils.setImmersive(activity.getWindow());
    }
}
