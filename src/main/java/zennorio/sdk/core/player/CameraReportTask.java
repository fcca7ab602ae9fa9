/*
 * A Runnable whose run hands off to NetworkProbe.saveCameraConfig with no arguments.
 */
package zennorio.sdk.core.player;

import ixdevia.ixdevia.control.extend.NetworkProbe;

class CameraReportTask implements Runnable {
    final PlayerDaemon owner;

    CameraReportTask(PlayerDaemon owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        NetworkProbe.saveCameraConfig();
    }
}
