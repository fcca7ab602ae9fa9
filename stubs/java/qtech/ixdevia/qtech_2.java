/*
 * Stand-in for the renamed WebSocket library the control and upload channels were built on:
 * a connection, as Java-WebSocket's WebSocket.
 */
package qtech.ixdevia;

public interface qtech_2 extends org.java_websocket.WebSocket {
}
