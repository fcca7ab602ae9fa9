/*
 * Stand-in for the renamed WebSocket library: a control frame (ping or pong), as Java-WebSocket's Framedata.
 */
package qtech.ixdevia.stech;

import org.java_websocket.framing.Framedata;

public final class sqch {
    public final Framedata frame;

    public sqch(Framedata frame) {
        this.frame = frame;
    }
}
