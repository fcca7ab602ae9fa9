/*
 * Probes the MTU for the server address from AcsConfigEx and, while the player is still playing,
 * either reports the result or schedules another attempt.
 */
package zennorio.sdk.core.player;

import android.os.Message;

import com.cylara.acsdk.adapter.AcsConfigEx;

import ixdevia.ixdevia.control.extend.NetworkProbe;

class MtuProbeTask implements Runnable {
    final PlayerDaemon owner;

    MtuProbeTask(PlayerDaemon player) {
        this.owner = player;
    }

    @Override
    public void run() {
        int mtu = NetworkProbe.probeMtu(AcsConfigEx.getAddress());
        if (this.owner.isPlaying()) {
            if (mtu <= 0) {
                // The post-increment lets counts 0 through 4 reschedule, so at most five retries
                // follow the first failure, one second apart.
                if (this.owner.mtuRetryCount++ < 5) {
                    this.owner.playerHandler.sendEmptyMessageDelayed(PlayerDaemon.MSG_PROBE_MTU, 1000L);
                }
            } else {
                this.owner.playerHandler.sendMessage(Message.obtain(null,
                        PlayerDaemon.MSG_SET_MTU, mtu, 0));
            }
        }
    }
}
