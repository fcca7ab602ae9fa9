/*
 * Runs a WsClient subclass against a local Java-WebSocket server that echoes every frame. The
 * tests check three things: query parameters are URL-encoded into the handshake path, JSON text
 * and binary frames come back through onJsonMessage and onBinaryMessage, and non-JSON text is
 * never delivered. The server queues each handshake's resource descriptor and keeps the last
 * connection, so a test can read the requested path and close the session from the server side.
 * Each test calls startServer before connecting, and the @After hook stops that same server, so
 * every test must start one. The client subclass turns its callbacks into latches and a queue that
 * the test thread waits on.
 */
package app.player.control.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WsClientTest {

    /** Echoes text and binary frames, pings after the handshake and can close the connection. */
    static class EchoServer extends WebSocketServer {
        /**
         * Path plus query of each handshake, in arrival order; tests poll it to see exactly what
         * URL the client requested.
         */
        final BlockingQueue<String> paths = new LinkedBlockingQueue<>();
        /**
         * Released by onStart, so startServer knows the server is listening before any client
         * connects.
         */
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * Written on the server's thread and read by the test thread, hence volatile.
         */
        volatile WebSocket last;

        EchoServer() {
            // Port 0 lets the OS pick a free port, so repeated runs don't clash over a fixed one.
            super(new InetSocketAddress("localhost", 0));
            setReuseAddr(true);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            last = conn;
            paths.add(handshake.getResourceDescriptor());
            // The ping arrives before any echoed data, and the tests expect it never to show up in
            // the client's received queue.
            conn.sendPing();
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            // Echoes unchanged, so whatever the client sends is exactly what it should get back.
            conn.send(message);
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer message) {
            conn.send(message);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    static class Client extends WsClient {
        /**
         * Each latch counts down once, so only the first open and the first disconnect can be
         * awaited.
         */
        final CountDownLatch opened = new CountDownLatch(1);
        final CountDownLatch closed = new CountDownLatch(1);
        /**
         * Holds JSON text as a String and binary frames as byte[]; tests cast according to the
         * kind of frame they sent.
         */
        final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

        @Override
        protected void onOpened() {
            opened.countDown();
        }

        @Override
        protected void onJsonMessage(JSONObject json) {
            received.add(json.toString());
        }

        @Override
        protected void onBinaryMessage(ByteBuffer blob) {
            // Copies only the bytes between position and limit, so the test sees the payload and
            // not the whole backing buffer.
            byte[] bytes = new byte[blob.remaining()];
            blob.get(bytes);
            received.add(bytes);
        }

        @Override
        protected void onDisconnected(int code, String reason) {
            closed.countDown();
        }
    }

    private EchoServer server;

    /**
     * The returned URL has no path, so callers append their own, e.g. "/setup".
     */
    private String startServer() throws Exception {
        server = new EchoServer();
        server.start();
        // Fails the test if onStart does not fire within 60 s.
        assertTrue(server.started.await(60, TimeUnit.SECONDS));
        return "ws://localhost:" + server.getPort();
    }

    @After
    public void stopServer() throws Exception {
        // Gives open connections 1000 ms to finish closing; relies on the test having called
        // startServer.
        server.stop(1000);
    }

    @Test
    public void exchangesTextAndBinaryFramesAndDropsTheClientWhenClosed() throws Exception {
        String url = startServer();
        Client client = new Client();
        Map<String, String> params = new HashMap<>();
        params.put("token", "a b&c");
        // The value "a b&c" must arrive as a+b%26c, with the space as a plus and the ampersand
        // percent-encoded, so it cannot split into a second parameter.
        client.connect(url + "/setup", params);

        assertTrue(client.opened.await(60, TimeUnit.SECONDS));
        assertTrue(client.isConnected());
        assertEquals("/setup?token=a+b%26c", server.paths.poll(60, TimeUnit.SECONDS));

        client.send("{\"type\":\"hello\"}");
        assertEquals("{\"type\":\"hello\"}", client.received.poll(60, TimeUnit.SECONDS));
        client.send(ByteBuffer.wrap(new byte[]{1, 2, 3}));
        // Compared as ByteBuffers, whose equals checks the remaining contents; two byte[] would
        // compare by identity.
        assertEquals(ByteBuffer.wrap(new byte[]{1, 2, 3}), ByteBuffer.wrap((byte[]) client.received.poll(60, TimeUnit.SECONDS)));

        // The server ends the connection: the client is dropped, so a new connect opens again.
        server.last.close(1000, "idle");
        assertTrue(client.closed.await(60, TimeUnit.SECONDS));
        assertFalse(client.isConnected());
        // The client field is cleared after onDisconnected has fired, so this polls every 20 ms,
        // up to about 20 s, before asserting it is null.
        for (int i = 0; i < 1000 && client.client != null; i++) {
            Thread.sleep(20);
        }
        assertEquals(null, client.client);
        assertTrue(client.deadline > 0);
        // Null params must give a bare path with no query string, as the next assertion checks.
        client.connect(url + "/again", null);
        assertEquals("/again", server.paths.poll(60, TimeUnit.SECONDS));
        client.closeSocket(1000);
    }

    @Test
    public void nonJsonTextIsDropped() throws Exception {
        String url = startServer();
        Client client = new Client();
        client.connect(url, null);
        assertTrue(client.opened.await(60, TimeUnit.SECONDS));
        // The non-JSON text is echoed back but must not reach onJsonMessage; getting the JSON
        // message as the first item shows the text was dropped, not queued.
        client.send("not json");
        client.send("{\"n\":1}");
        assertEquals("{\"n\":1}", client.received.poll(60, TimeUnit.SECONDS));
        client.closeSocket(1000);
    }
}
