package com.zallevan.client.player;

import ixdevia.launcher.PlayerLauncher;

/**
 * Cancels launch work still pending from an earlier session before the player is set up again.
 */
class CancelLaunchTask implements Runnable {

    CancelLaunchTask(AcsPlayerService service) {
    }

    @Override
    public void run() {
        PlayerLauncher.getInstance().cancelPending();
    }
}
