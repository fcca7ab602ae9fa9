/*
 * Stand-in for the renamed WebSocket library: the server's handshake, as Java-WebSocket's ServerHandshake.
 */
package qtech.ixdevia.ste;

import org.java_websocket.handshake.ServerHandshake;

public final class ech {
    public final ServerHandshake handshake;

    public ech(ServerHandshake handshake) {
        this.handshake = handshake;
    }
}
