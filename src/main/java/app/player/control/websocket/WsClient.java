package app.player.control.websocket;

import com.cylara.utils.Log2;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class WsClient {

    public WebSocketClientImpl client;

    /**
     * Set once onOpened has fired for the current connection; cleared on open, close and error.
     */
    protected boolean openNotified;
    protected boolean connected;
    public final String tag;
    /**
     * Cleared on open and close; set 10 seconds ahead after an idle-close by WsIdleCheckTask.
     */
    protected long deadline;

    protected SSLContext sslContext;

    public WsClient() {
        this("WsClient");
    }

    public WsClient(final String tag) {
        this.tag = tag;
    }

    /**
     * Resets state and replaces client under the lock. If a failure comes after client is
     * assigned, client stays set and connect then opens nothing.
     */
    private void openSocket(final String wsUrl) {
        synchronized (this) {
            this.openNotified = false;
            this.connected = false;
            this.deadline = 0;
            try {
                Log2.info(this.tag, ("wsOpen(" + wsUrl) + ")");
                this.client = new WebSocketClientImpl(this, new URI(wsUrl));
                this.client.setTcpNoDelay(true);
                // sslContext is read here, so setKeyStore affects only sockets opened afterwards.
                if (this.sslContext != null) {
                    SSLSocketFactory ssl = this.sslContext.getSocketFactory();
                    this.client.setSocketFactory(ssl);
                }
                Log2.info(this.tag, "client.connect() " + this.client.hashCode());
                this.client.connect();
            } catch (Exception e) {
                Log2.error(this.tag, e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * A clientId below 0 closes any client; otherwise only the client whose hashCode matches. A
     * late close from an old client leaves a newer one open. Flags are reset either way.
     */
    boolean closeInternal(final long msec, final int clientId) {
        synchronized (this) {
            this.openNotified = false;
            this.connected = false;
            this.deadline = 0;
            if (this.client != null && (clientId < 0 || clientId == this.client.hashCode())) {
                try {
                    if (msec == 0) {
                        Log2.info(this.tag, "client.close() -1");
                        this.client.close();
                        Log2.info(this.tag, "client.close() -2");
                    } else {
                        Log2.info(this.tag, "client.closeBlocking() -1");
                        boolean closed = this.client.closeBlocking(msec);
                        Log2.info(this.tag, "client.closeBlocking() -2");
                        if (!closed) {
                            Log2.info(this.tag, "client.closeConnection() -1");
                            // 1000 is the WebSocket normal-closure code.
                            this.client.closeConnection(1000, "");
                            Log2.info(this.tag, "client.closeConnection() -2");
                        }
                    }
                    return true;
                } catch (Exception e) {
                    Log2.error(this.tag, e.toString());
                    e.printStackTrace();
                } finally {
                    // client is dropped even if closing threw; true is returned only when no
                    // exception occurred.
                    this.client = null;
                }
            }
            return false;
        }
    }

    public void closeSocket(long msec) {
        closeInternal(msec, -1);
    }

    public final boolean isConnected() {
        return this.connected;
    }

    public void send(String s) {
        // The field is read once into a local so a concurrent close cannot cause a
        // NullPointerException. Nothing is sent while there is no client.
        WebSocketClientImpl cli = this.client;
        if (cli != null) {
            cli.send(s);
        }
    }

    public void send(ByteBuffer buff) {
        WebSocketClientImpl cli = this.client;
        if (cli != null) {
            cli.send(buff);
        }
    }

    public void connect(String baseUrl, Map<String, String> param) {
        final StringBuilder url = new StringBuilder(baseUrl);
        if (baseUrl.indexOf("/", 5) < 0) { //处理非法的 ws:// 格式
            url.append("/");
        }
        if (param != null && !param.isEmpty()) {
            try {
                url.append("?");
                Set<String> keys = param.keySet();
                for (String key : keys) {
                    String value = param.get(key);
                    url.append(key);
                    url.append("=");
                    // Values are URL-encoded but keys are appended as is; the trailing '&' is
                    // removed below. If encoding throws, the query built so far is kept.
                    url.append(URLEncoder.encode(value, "UTF-8"));
                    url.append("&");
                }
                url.deleteCharAt(url.length() - 1);
            } catch (Exception e) {
                Log2.error(this.tag, e.toString());
                e.printStackTrace();
            }
        }
        // Does nothing while a client exists, so close first to reconnect.
        if (this.client == null) {
            this.openSocket(url.toString());
        }
    }

    /**
     * Called once per connection, after the handshake completes while connected.
     */
    protected void onOpened() {

    }

    protected void onConnected() {

    }

    protected void onPong() {

    }

    protected void onDisconnected(final int code, final String reason) {

    }

    protected void onJsonMessage(JSONObject jsonObj) {

    }

    protected void onBinaryMessage(ByteBuffer blob) {

    }

    protected void onProgress(final int percent) {

    }

    /**
     * The same keystore supplies both key and trust managers. A null key or any failure leaves
     * sslContext null, so later sockets open without it.
     */
    public void setKeyStore(KeyStore key, String password) {
        try {
            if (key == null) {
                this.sslContext = null;
                return;
            }
            String defaultAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
            KeyManagerFactory factory = KeyManagerFactory.getInstance(defaultAlgorithm);
            char[] pass = password.toCharArray();
            factory.init(key, pass);
            TrustManagerFactory tmFact = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmFact.init(key);
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(factory.getKeyManagers(), tmFact.getTrustManagers(), null);
        } catch (Exception e) {
            Log2.error(this.tag, e.toString());
            e.printStackTrace();
            this.sslContext = null;
        }
    }

}
