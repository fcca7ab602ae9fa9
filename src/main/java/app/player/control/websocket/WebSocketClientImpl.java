/*
 * Bridges the qtech_2 socket callbacks to a WsClient owner. Text frames are parsed into JSON and
 * forwarded, while binary frames and progress counts are passed on unchanged. The open, error and
 * close callbacks write the owner's connected and busy flags, which the owner's own methods also
 * reset. A close schedules a WsIdleCheckTask on the AsyncExecutor, keyed by this instance's hash
 * code.
 */
package app.player.control.websocket;

import com.cylara.utils.AsyncExecutor;
import com.cylara.utils.Log2;

import java.net.URI;
import java.nio.ByteBuffer;

import org.json.JSONObject;

import qtech.ixdevia.ste.ech;
import qtech.ixdevia.stech.sqch;

class WebSocketClientImpl extends qtech.ixdevia.sq.qtech_2 {

    final WsClient owner;

    WebSocketClientImpl(WsClient owner, URI serverUri) {
        super(serverUri);
        this.owner = owner;
    }

    private String logPrefix() {
        return "[" + i() + "]";
    }

    @Override
    public void a(String message) {
        // Text that is not a JSON object throws here; the error is logged and the message is
        // dropped, so onJsonMessage only ever receives parsed objects.
        try {
            JSONObject jsonObj = new JSONObject(message);
            this.owner.onJsonMessage(jsonObj);
        } catch (Exception e) {
            Log2.error(this.owner.tag, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void if__2(ByteBuffer blob) {
        this.owner.onBinaryMessage(blob);
    }

    @Override
    public void qtech(Exception e) {
        Log2.info(this.owner.tag, logPrefix() + "[onError] " + e.toString());
        e.printStackTrace();
        // Clearing busy as well as connected means the next successful connection can raise
        // onOpened again.
        this.owner.busy = false;
        this.owner.connected = false;
    }

    @Override
    public void sq(ech handshakedata) {
        Log2.info(this.owner.tag, logPrefix() + "[onOpen]");
        this.owner.connected = true;
        this.owner.onConnected();
    }

    @Override
    public void ixdevia(int code, String reason, boolean remote) {
        Log2.info(this.owner.tag, logPrefix() + "[onClose] " + code + "," + reason + "," + remote);
        this.owner.busy = false;
        this.owner.connected = false;
        this.owner.onDisconnected(code, reason);
        // The hash code lets closeInternal check that the owner still holds this same instance, so
        // a late close from an older socket cannot tear down a newer one.
        int clientId = this.hashCode();
        AsyncExecutor.getInstance().execute(new WsIdleCheckTask(this, clientId));
    }

    @Override
    public void sq(qtech.ixdevia.qtech_2 conn, int loadedBytes) {
        this.owner.onProgress(loadedBytes);
    }

    @Override
    public void sq(qtech.ixdevia.qtech_2 conn, sqch reply) {
        this.owner.onHandshakeDone();
    }

    @Override
    public void ixdevia(qtech.ixdevia.qtech_2 conn, sqch reply) {
        // onOpened fires only while connected and not yet busy; setting busy here makes it fire
        // once until an error, close or new openSocket clears the flag.
        super.ixdevia(conn, reply);
        if (this.owner.connected && !this.owner.busy) {
            this.owner.busy = true;
            this.owner.onOpened();
        }
    }

}
