package app.player.control.websocket;

import com.cylara.utils.AsyncExecutor;
import com.cylara.utils.Log2;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

class WebSocketClientImpl extends WebSocketClient {

    final WsClient owner;

    private final CountDownLatch closed = new CountDownLatch(1);

    WebSocketClientImpl(WsClient owner, URI serverUri) {
        super(serverUri);
        this.owner = owner;
    }

    private String logPrefix() {
        return "[" + getURI() + "]";
    }

    @Override
    public void onMessage(String message) {
        try {
            // Non-JSON text is logged and dropped, as is any exception from onJsonMessage.
            JSONObject jsonObj = new JSONObject(message);
            this.owner.onJsonMessage(jsonObj);
        } catch (Exception e) {
            Log2.error(this.owner.tag, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onMessage(ByteBuffer blob) {
        this.owner.onBinaryMessage(blob);
    }

    @Override
    public void onError(Exception e) {
        Log2.info(this.owner.tag, logPrefix() + "[onError] " + e.toString());
        e.printStackTrace();
        // Only flags are cleared here; client stays set until closeInternal runs.
        this.owner.openNotified = false;
        this.owner.connected = false;
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Log2.info(this.owner.tag, logPrefix() + "[onOpen]");
        this.owner.connected = true;
        this.owner.onConnected();
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log2.info(this.owner.tag, logPrefix() + "[onClose] " + code + "," + reason + "," + remote);
        this.owner.openNotified = false;
        this.owner.connected = false;
        this.owner.onDisconnected(code, reason);
        int clientId = this.hashCode();
        // Cleanup runs on the executor with this client's hashCode, so closeInternal ignores it
        // once a newer client has replaced this one.
        AsyncExecutor.getInstance().execute(new WsIdleCheckTask(this, clientId));
        closed.countDown();
    }

    @Override
    public void onWebsocketPong(WebSocket conn, Framedata f) {
        this.owner.onPong();
    }

    @Override
    public void onWebsocketPing(WebSocket conn, Framedata f) {
        // Parent handling runs first; the openNotified flag makes onOpened fire only once per connection.
        super.onWebsocketPing(conn, f);
        if (this.owner.connected && !this.owner.openNotified) {
            this.owner.openNotified = true;
            this.owner.onOpened();
        }
    }

    /** Closes and waits up to msec for the close to finish; false if it did not. */
    boolean closeBlocking(long msec) throws InterruptedException {
        close();
        return closed.await(msec, TimeUnit.MILLISECONDS);
    }

}
