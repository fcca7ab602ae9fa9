package com.zallevan.client.player;

/**
 * Tries the user info again while the slot has no user yet.
 */
class UserInfoRetryTask implements Runnable {
    final AcsPlayerActivity activity;

    UserInfoRetryTask(AcsPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.initUserInfo();
    }
}
