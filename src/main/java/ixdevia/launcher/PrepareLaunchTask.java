package ixdevia.launcher;

import com.cylara.utils.AppInitializer;
import com.cylara.utils.Logger;

/**
 * Loads the default error texts (kept until the language package changes) while the launch
 * connects, so that launch errors can be shown in them.
 */
class PrepareLaunchTask implements Runnable {
    final PlayerLauncher owner;

    PrepareLaunchTask(PlayerLauncher owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Download failures are logged only, so they never reach the pool.
        try {
            owner.getRequest().downloadDefaultI18Config(AppInitializer.getContext());
        } catch (Exception e) {
            Logger.error("PlayerLauncher", e.toString());
        }
    }
}
