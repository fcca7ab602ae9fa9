package com.zallevan.client.player;

/**
 * Runs the retry on the player thread.
 */
class PostRetryTask implements Runnable {
    final AcsPlayerService owner;

    PostRetryTask(AcsPlayerService service) {
        this.owner = service;
    }

    @Override
    public void run() {
        owner.doRetry();
    }
}
