/*
 * Runnable whose only work is asking NetworkProbe to save the camera configuration.
 */
package zennorio.sdk.core.player;

import ixdevia.ixdevia.control.extend.NetworkProbe;

class StatsTask implements Runnable {
    final PlayerDaemon owner;

    StatsTask(PlayerDaemon owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        NetworkProbe.saveCameraConfig();
    }
}
