package acs.client.sdk.rtsa;

import android.os.SystemClock;

import com.cylara.utils.Log2;

class HeartbeatMonitor implements Runnable {
    final StreamSessionBase owner;

    HeartbeatMonitor(StreamSessionBase owner) {
        this.owner = owner;
    }

    /**
     * With more than 10 s since the last activity, this posts 1110 and stops rescheduling.
     * Otherwise it sends a heartbeat every 1.5 s while streamOpened holds. A failed send also ends
     * the cycle, because nothing reposts.
     */
    @Override
    public void run() {
        boolean timedOut = SystemClock.uptimeMillis() - owner.lastActivityTime > 10_000;
        if (timedOut) {
            Log2.info(owner.tag, "heartbeat lost");
            owner.workHandler.sendEmptyMessage(1110);
        } else if (owner.streamOpened) {
            try {
                owner.sendHeartbeat();
                owner.workHandler.postDelayed(this, 1500);
            } catch (Exception e) {
                Log2.error(owner.tag, e.toString());
            }
        }
    }
}
