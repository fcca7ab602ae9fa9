/*
 * Runs after a socket closes, and closes the owner's client only if it is still the instance with
 * the recorded hash. On success, it sets deadline 10000 ms ahead.
 */
package app.player.control.websocket;

import android.os.SystemClock;

class WsIdleCheckTask implements Runnable {

    final WebSocketClientImpl owner;
    final int connectionId;

    WsIdleCheckTask(WebSocketClientImpl owner, int connectionId) {
        this.owner = owner;
        this.connectionId = connectionId;
    }

    @Override
    public void run() {
        if (this.owner.owner.closeInternal(0, this.connectionId)) {
            this.owner.owner.deadline = SystemClock.elapsedRealtime() + 10000;
        }
    }

}
