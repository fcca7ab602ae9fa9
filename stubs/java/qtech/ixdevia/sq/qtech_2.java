/*
 * Stand-in for the renamed WebSocket library's client: hands on to Java-WebSocket's WebSocketClient,
 * under the names the app's WsClient calls and overrides.
 */
package qtech.ixdevia.sq;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import qtech.ixdevia.ste.ech;
import qtech.ixdevia.stech.sqch;

public abstract class qtech_2 extends WebSocketClient implements qtech.ixdevia.qtech_2 {

    private final CountDownLatch closed = new CountDownLatch(1);

    public qtech_2(URI serverUri) {
        super(serverUri);
    }

    /** A text message arrived. */
    public abstract void a(String message);

    /** A binary message arrived. */
    public void if__2(ByteBuffer blob) {
    }

    public abstract void qtech(Exception e);

    /** The connection is open. */
    public abstract void sq(ech handshakedata);

    /** The connection closed. */
    public abstract void ixdevia(int code, String reason, boolean remote);

    /** Transfer progress; Java-WebSocket reports none, so nothing calls this. */
    public void sq(qtech.ixdevia.qtech_2 conn, int loadedBytes) {
    }

    /** A pong arrived. */
    public void sq(qtech.ixdevia.qtech_2 conn, sqch reply) {
    }

    /** A ping arrived: answers it with a pong. */
    public void ixdevia(qtech.ixdevia.qtech_2 conn, sqch reply) {
        super.onWebsocketPing(conn, reply.frame);
    }

    public void float__2(boolean on) {
        setTcpNoDelay(on);
    }

    public void sq(SSLSocketFactory factory) {
        setSocketFactory(factory);
    }

    public void h() {
        connect();
    }

    public String i() {
        return String.valueOf(getURI());
    }

    public void g() {
        close();
    }

    /** Closes and waits up to msec for the close to finish; false if it did not. */
    public boolean else__2(long msec) throws InterruptedException {
        close();
        return closed.await(msec, TimeUnit.MILLISECONDS);
    }

    public void new__2(int code, String message) {
        closeConnection(code, message);
    }

    public void b(String text) {
        send(text);
    }

    public void for__2(ByteBuffer data) {
        send(data);
    }

    @Override
    public final void onOpen(ServerHandshake handshake) {
        sq(new ech(handshake));
    }

    @Override
    public final void onMessage(String message) {
        a(message);
    }

    @Override
    public final void onMessage(ByteBuffer bytes) {
        if__2(bytes);
    }

    @Override
    public final void onClose(int code, String reason, boolean remote) {
        ixdevia(code, reason, remote);
        closed.countDown();
    }

    @Override
    public final void onError(Exception ex) {
        qtech(ex);
    }

    @Override
    public final void onWebsocketPing(WebSocket conn, Framedata f) {
        ixdevia(this, new sqch(f));
    }

    @Override
    public final void onWebsocketPong(WebSocket conn, Framedata f) {
        sq(this, new sqch(f));
    }
}
