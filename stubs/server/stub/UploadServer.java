package stub;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.SSLParametersWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLParameters;

/**
 * Stand-in for the cloud phone's file channel (wss://address:aport+2/setup/lfts): takes sliced
 * uploads (the frames of cloudsdk.core.transfer.FileUploader), stores them in a folder of the
 * phone, installs what comes with the action "installApk" and answers with the install result.
 * An install succeeds for a zip that holds an AndroidManifest.xml and fails as the package
 * manager does otherwise; "deleteFile" deletes a file. Partial uploads stay, so a START with a known
 * key resumes. Other paths on the port go to the handler another backend registers with route (the
 * RTSA control channel).
 * The phone's screenshot stream listens on aport itself.
 */
public final class UploadServer {

    /** The aport the cloud API hands out; the file channel listens two ports higher. */
    public static final int APORT = 7100;
    public static final int PORT = APORT + 2;
    /** Files the phone holds, by the name it answered with. */
    public static final Map<String, File> FILES = new ConcurrentHashMap<>();
    /** Packages installed, in order. */
    public static final List<String> INSTALLED = new CopyOnWriteArrayList<>();
    private static final short START = 1, DATA = 2, END = 3, CANCEL = 4;
    private static final short ACK = (short) 0x8001, DONE = (short) 0x8002, FAIL = (short) 0x8003;
    private static final Map<String, Upload> UPLOADS = new ConcurrentHashMap<>();
    private static final Map<String, PathHandler> PATHS = new ConcurrentHashMap<>();
    private static Channel server;
    private static final ScheduledExecutorService SCREENS = Executors.newSingleThreadScheduledExecutor();

    /** A WebSocket endpoint of another backend on the same port, e.g. the RTSA control channel at /setup. */
    public interface PathHandler {
        void onOpen(WebSocket conn, ClientHandshake handshake);

        void onMessage(WebSocket conn, String message);

        void onMessage(WebSocket conn, ByteBuffer message);

        void onClose(WebSocket conn, int code, String reason);
    }

    private static final class Upload {
        File file;
        long size, received;
        JSONObject meta;
    }

    /** Starts the stand-in server (if needed) and the file channel; idempotent. */
    public static synchronized void start() throws Exception {
        StubServer.start();
        if (server == null) {
            server = listen(PORT);
            route("/screenshot", new Screen());
            listen(APORT);
        }
    }

    private static Channel listen(int port) throws Exception {
        Channel channel = new Channel(new InetSocketAddress(StubServer.address(), port));
        // TLS 1.2: on a busy machine, Java-WebSocket's TLS 1.3 server channel now and then left
        // the client without the frames that follow the handshake.
        SSLParameters tls = new SSLParameters();
        tls.setProtocols(new String[] {"TLSv1.2"});
        channel.setWebSocketFactory(new SSLParametersWebSocketServerFactory(StubServer.sslContext(), tls));
        channel.setReuseAddr(true);
        channel.start();
        return channel;
    }

    private UploadServer() {
    }

    /** The query parameters of a WebSocket handshake. */
    static Map<String, String> query(ClientHandshake handshake) {
        Map<String, String> query = new HashMap<>();
        StubServer.parse(URI.create(handshake.getResourceDescriptor()).getRawQuery(), query);
        return query;
    }

    /** A PNG of one solid colour. */
    static byte[] png(int width, int height, int rgb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Hands the connections to path (without the query) to handler. */
    public static void route(String path, PathHandler handler) {
        PATHS.put(path, handler);
    }

    /**
     * The phone's screenshot stream (wss://address:aport/screenshot): a PNG of its screen right
     * away, then every "interval" seconds (5 when not given) while the socket is open, and at once
     * on each device message.
     */
    private static final class Screen implements PathHandler {
        private final byte[] screen = png(72, 128, 0x3366cc);

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String given = query(handshake).getOrDefault("interval", "");
            long interval = given.isEmpty() || "0".equals(given) ? 5 : Long.parseLong(given);
            conn.sendPing();
            SCREENS.scheduleAtFixedRate(() -> {
                if (!conn.isOpen()) {
                    throw new IllegalStateException("closed");
                }
                conn.send(screen);
            }, 0, interval, TimeUnit.SECONDS);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            conn.send(screen);
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer message) {
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason) {
        }
    }

    private static final class Channel extends WebSocketServer {
        private final File folder;

        Channel(InetSocketAddress address) throws IOException {
            super(address);
            folder = Files.createTempDirectory("stub-phone").toFile();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            PathHandler other = PATHS.get(URI.create(handshake.getResourceDescriptor()).getPath());
            if (other != null) {
                conn.setAttachment(other);
                other.onOpen(conn, handshake);
                return;
            }
            Map<String, String> query = query(handshake);
            // The client signs t and token with the app's placeholder salt.
            String sign = StubServer.md5(query.get("t") + "&" + query.get("token") + "&SIGN_SALT");
            if (!handshake.getResourceDescriptor().startsWith("/setup/lfts") || !sign.equals(query.get("sign"))) {
                conn.close(4001, "bad sign");
                return;
            }
            conn.sendPing();
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            if (conn.getAttachment() != null) {
                ((PathHandler) conn.getAttachment()).onMessage(conn, message);
                return;
            }
            try {
                JSONObject json = new JSONObject(message);
                String action = json.optString("action");
                if ("deleteFile".equals(action)) {
                    File file = FILES.remove(json.optString("filename"));
                    if (file != null) {
                        file.delete();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer in) {
            if (conn.getAttachment() != null) {
                ((PathHandler) conn.getAttachment()).onMessage(conn, in);
                return;
            }
            short code = in.getShort();
            byte[] k = new byte[in.get() & 0xFF];
            in.get(k);
            String key = new String(k, StandardCharsets.UTF_8);
            try {
                Upload upload = UPLOADS.get(key);
                if (code == START) {
                    if (upload == null) {
                        upload = new Upload();
                        upload.size = in.getLong();
                        byte[] name = new byte[in.getShort()];
                        in.get(name);
                        byte[] meta = new byte[in.getInt()];
                        in.get(meta);
                        upload.meta = new JSONObject(new String(meta, StandardCharsets.UTF_8));
                        upload.file = new File(folder, key + "_" + new String(name, StandardCharsets.UTF_8));
                        UPLOADS.put(key, upload);
                    }
                    reply(conn, ACK, key, ByteBuffer.allocate(8).putLong(upload.received));
                } else if (upload == null) {
                    reply(conn, FAIL, key, failure(404, "unknown upload"));
                } else if (code == DATA) {
                    long offset = in.getLong();
                    if (offset != upload.received) {
                        reply(conn, FAIL, key, failure(416, "slice at " + offset + ", expected " + upload.received));
                        return;
                    }
                    try (RandomAccessFile file = new RandomAccessFile(upload.file, "rw")) {
                        file.seek(offset);
                        file.getChannel().write(in);
                        upload.received = file.length();
                    }
                    reply(conn, ACK, key, ByteBuffer.allocate(8).putLong(upload.received));
                } else if (code == END) {
                    UPLOADS.remove(key);
                    FILES.put(upload.file.getName(), upload.file);
                    reply(conn, DONE, key, ByteBuffer.allocate(0));
                    if ("installApk".equals(upload.meta.optString("action"))) {
                        install(conn, upload);
                    }
                } else if (code == CANCEL) {
                    UPLOADS.remove(key).file.delete();
                }
            } catch (Exception e) {
                reply(conn, FAIL, key, failure(500, e.toString()));
            }
        }

        private void install(WebSocket conn, Upload upload) throws Exception {
            String pkgName = upload.meta.optString("pkgName");
            JSONObject result = new JSONObject().put("action", "installApk").put("pkgName", pkgName)
                    .put("filename", upload.file.getName());
            try (ZipFile zip = new ZipFile(upload.file)) {
                if (zip.getEntry("AndroidManifest.xml") == null) {
                    throw new IOException("no AndroidManifest.xml");
                }
                INSTALLED.add(pkgName);
                result.put("result", "success").put("stdout", "Success").put("stderr", "");
            } catch (IOException e) {
                result.put("result", "fail").put("stdout", "")
                        .put("stderr", "Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed to parse " + upload.file.getName() + ": " + e.getMessage() + "]");
            }
            conn.send(result.toString());
        }

        private static ByteBuffer failure(int reason, String message) {
            byte[] text = message.getBytes(StandardCharsets.UTF_8);
            return ByteBuffer.allocate(4 + text.length).putInt(reason).put(text);
        }

        private static void reply(WebSocket conn, short code, String key, ByteBuffer body) {
            byte[] k = key.getBytes(StandardCharsets.UTF_8);
            ByteBuffer out = ByteBuffer.allocate(3 + k.length + body.capacity()).putShort(code).put((byte) k.length).put(k);
            out.put((ByteBuffer) body.flip()).flip();
            conn.send(out);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            if (conn.getAttachment() != null) {
                ((PathHandler) conn.getAttachment()).onClose(conn, code, reason);
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            ex.printStackTrace();
        }

        @Override
        public void onStart() {
        }
    }
}
