package stub;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.PongFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the cloud phone's control channel of an RTSA session (the producer side of
 * wss://address:aport/setup, on the file channel's port: see UploadServer). It checks the query's
 * version and sign, pings after the handshake and speaks the session protocol from what arrives:
 * time-sync answers and a pong to each heartbeat, the _auth answer (box id, transport, the media
 * profiles), the _audioFormat/_videoFormat answers from the formats asked for, _startStreaming with
 * the producer's start-up stats and the display format, pause and stop, input frames and files
 * sent in chunks; every message is kept. What the phone does by itself (a message, a
 * file to the app's Download folder) is started through {@link #send} and {@link #sendFile}.
 * A second session of the same user closes the first one (duplicated user).
 */
public final class ControlChannel implements UploadServer.PathHandler {

    /** How far the phone's clock runs ahead of this machine's, in ms (what time sync measures). */
    public static volatile long clockOffsetMs;
    /** Sessions by user id. */
    public static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
    /** Files the app sent, by name, and the extra that came with each. */
    public static final Map<String, File> FILES = new ConcurrentHashMap<>();
    public static final Map<String, String> FILE_EXTRAS = new ConcurrentHashMap<>();

    /** The video levels of the phone, lowest first: width, height, fps, bitrate. */
    static final int[][] LEVELS = {
            {360, 640, 15, 500000}, {480, 854, 20, 800000}, {540, 960, 25, 1200000}, {720, 1280, 30, 2000000},
            {720, 1280, 30, 3000000}, {1080, 1920, 30, 4000000}, {1080, 1920, 30, 6000000}, {1080, 1920, 60, 8000000},
    };
    private static final ControlChannel INSTANCE = new ControlChannel();
    private static boolean started;
    private final File folder;

    /** One app connected to the phone. */
    public static final class Session {
        public final String userId;
        public final String token;
        public final WebSocket conn;
        final long openedAt = System.currentTimeMillis();
        long authAt, startAt;
        public volatile boolean paused;
        public volatile int heartbeats;
        /** Every JSON message of the app, in order. */
        public final List<JSONObject> messages = new CopyOnWriteArrayList<>();
        /** The input frames, decoded: {"type":"key"|"touch"|"sensor", ...}. */
        public final List<JSONObject> inputs = new CopyOnWriteArrayList<>();
        final Map<String, OutputStream> uploads = new ConcurrentHashMap<>();

        Session(WebSocket conn, String userId, String token) {
            this.conn = conn;
            this.userId = userId;
            this.token = token;
        }

        /** The last message of the app with this action, or null. */
        public JSONObject last(String action) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (action.equals(messages.get(i).optString("action"))) {
                    return messages.get(i);
                }
            }
            return null;
        }
    }

    private ControlChannel() {
        try {
            folder = Files.createTempDirectory("stub-phone-files").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the stand-in server and its WebSocket port (if needed) with this channel on /setup; idempotent. */
    public static synchronized void start() throws Exception {
        UploadServer.start();
        if (!started) {
            UploadServer.route("/setup", INSTANCE);
            started = true;
        }
    }

    /** The phone sends a message to the app of userId: {"action":action,"data":data}. */
    public static void send(String userId, String action, Object data) throws Exception {
        reply(SESSIONS.get(userId), action, data);
    }

    /** The phone sends a file to the app of userId, in chunks of chunkSize bytes, to land under name. */
    public static void sendFile(String userId, String name, byte[] content, String extra, int chunkSize) {
        WebSocket conn = SESSIONS.get(userId).conn;
        int seq = 0;
        for (int off = 0; off < content.length || seq == 0; off += chunkSize, seq++) {
            conn.send(chunk(name, seq, Arrays.copyOfRange(content, off, Math.min(content.length, off + chunkSize))));
        }
        conn.send(chunk(name, 0xffff, extra == null ? new byte[0] : extra.getBytes(StandardCharsets.UTF_8)));
    }

    /** One file chunk: u16 type 3, u16 seq (0 starts the file, 65535 ends it), u16 name length, name, data. */
    public static ByteBuffer chunk(String name, int seq, byte[] data) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(6 + n.length + data.length).putShort((short) 3).putShort((short) seq)
                .putShort((short) n.length).put(n).put(data).flip();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Map<String, String> q = UploadServer.query(handshake);
        // The app signs with its placeholder salt (StreamSessionBase.buildSignature).
        String sign = StubServer.md5(q.get("sdk_ver") + "&" + q.get("t") + "&" + q.get("userId") + "&" + q.get("token") + "&"
                + q.get("rtsaUserId") + "&SIGN_SALT");
        if (!"2".equals(q.get("sdk_ver"))) {
            conn.close(3002, "unsupported sdk_ver " + q.get("sdk_ver"));
            return;
        }
        if (q.get("userId") == null || q.get("token") == null || !sign.equals(q.get("sign"))) {
            conn.close(3009, "bad sign");
            return;
        }
        Session session = new Session(conn, q.get("userId"), q.get("token"));
        Session old = SESSIONS.put(session.userId, session);
        if (old != null && old.conn.isOpen()) {
            old.conn.close(3003, "duplicated user");
        }
        conn.sendPing();
    }

    private static Session session(WebSocket conn) {
        for (Session s : SESSIONS.values()) {
            if (s.conn == conn) {
                return s;
            }
        }
        return null;
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Session s = session(conn);
        if (s == null || !conn.isOpen()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(message);
            s.messages.add(json);
            JSONObject data = json.optJSONObject("data");
            switch (json.optString("action")) {
                case "auth":
                    auth(s, data);
                    break;
                case "audioFormat":
                    reply(s, "_audioFormat", audioFormat(data));
                    break;
                case "videoFormat":
                    reply(s, "_videoFormat", videoFormat(data));
                    break;
                case "startStreaming":
                    startStreaming(s);
                    break;
                case "pauseStreaming":
                    s.paused = data != null && data.optBoolean("paused");
                    break;
                case "stopStreaming":
                    conn.close(1000, "stopped");
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A message of the phone to the app of the session: {"action":action,"t":now,"data":data}, data left out when null. */
    private static void reply(Session s, String action, Object data) throws Exception {
        s.conn.send(new JSONObject().put("action", action).put("t", System.currentTimeMillis()).putOpt("data", data).toString());
    }

    /** The slot must be the user the session was opened for, with its token. */
    private void auth(Session s, JSONObject data) throws Exception {
        JSONObject slot = data == null ? null : data.optJSONObject("slot");
        if (slot == null || !s.userId.equals(slot.optString("userId")) || !s.token.equals(slot.optString("token"))) {
            s.conn.close(3009, "auth: slot does not match the session");
            return;
        }
        s.authAt = System.currentTimeMillis();
        JSONArray video = new JSONArray();
        for (int[] l : LEVELS) {
            video.put(new JSONObject().put("codec", 31).put("width", l[0]).put("height", l[1]).put("fps", l[2])
                    .put("bitrate", l[3]).put("iframeInterval", 2));
        }
        JSONObject audio = new JSONObject()
                .put("relay", new JSONObject().put("codec", 61).put("sampleRate", 48000).put("channels", 2).put("bitrate", 128000))
                .put("direct", new JSONObject().put("codec", 61).put("sampleRate", 48000).put("channels", 2).put("bitrate", 64000));
        String profile = new JSONObject().put("audio", audio).put("video", video).toString();
        reply(s, "_auth", new JSONObject()
                .put("producer", new JSONObject().put("general", new JSONObject().put("boxid", "box_" + s.userId)))
                .put("rtsa", new JSONObject().put("transportMode", "default"))
                .put("profileJson", Base64.getEncoder().encodeToString(profile.getBytes(StandardCharsets.UTF_8))));
    }

    /** The phone encodes Opus (61) at the asked rate and channels, 48 kHz stereo by default. */
    private static JSONObject audioFormat(JSONObject asked) throws Exception {
        asked = asked == null ? new JSONObject() : asked;
        int channels = asked.optInt("channels", 2);
        if (channels < 1 || channels > 2) {
            return new JSONObject().put("error", 1007);
        }
        return new JSONObject().put("error", 1000).put("codec", 61).put("sampleRate", asked.optInt("sampleRate", 48000))
                .put("channels", channels).put("bitrate", asked.optInt("bitrate", 128000)).put("samples", 960)
                .put("bitsPerSample", 16);
    }

    /** The phone encodes H.264 (31) or H.265 (32) at the asked level; what is not asked comes from the lowest. */
    private static JSONObject videoFormat(JSONObject asked) throws Exception {
        asked = asked == null ? new JSONObject() : asked;
        int codec = asked.optInt("codec", 31) == 32 ? 32 : 31;
        int[] low = LEVELS[0];
        int width = asked.optInt("width", low[0]), height = asked.optInt("height", low[1]);
        if (width <= 0 || height <= 0 || width > 1080 || height > 1920) {
            return new JSONObject().put("error", 1007);
        }
        return new JSONObject().put("error", 1000).put("codec", codec).put("width", width).put("height", height)
                .put("fps", asked.optInt("fps", low[2])).put("bitrate", asked.optInt("bitrate", low[3]))
                .put("iframeInterval", asked.optInt("iframeInterval", 2)).put("orientation", 0).put("frameOrientation", 0);
    }

    private void startStreaming(Session s) throws Exception {
        s.startAt = System.currentTimeMillis();
        // the producer's start-up times (type 20): producer start/end, media start, answer time,
        // token check, app launch, encoder start
        ByteBuffer stats = ByteBuffer.allocate(2 + 15 * 8).putShort((short) 20);
        long[] fields = {0, 0, 0, 0, 0, 0, s.authAt, s.startAt, s.startAt, s.authAt - s.openedAt, 0, 0, 0, 0, 0};
        for (long f : fields) {
            stats.putLong(f);
        }
        s.conn.send(stats.flip());
        reply(s, "_startStreaming", new JSONObject().put("error", 1000));
        JSONObject display = videoFormat(s.last("videoFormat") == null ? null : s.last("videoFormat").optJSONObject("data"));
        display.remove("error");
        reply(s, "displayFormat", display);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer in) {
        Session s = session(conn);
        if (s == null || !conn.isOpen()) {
            return;
        }
        int type = in.getShort() & 0xffff;
        switch (type) {
            case 16: {
                long recv = System.currentTimeMillis() + clockOffsetMs;
                long t0 = in.getLong();
                s.heartbeats++;
                conn.send(ByteBuffer.allocate(26).putShort((short) 16).putLong(t0).putLong(recv)
                        .putLong(System.currentTimeMillis() + clockOffsetMs).flip());
                conn.sendFrame(new PongFrame());
                break;
            }
            case 3:
                upload(s, in);
                break;
            case 4:
            case 5:
            case 8:
                input(s, type, in);
                break;
            default:
                break;
        }
    }

    /** u16 seq (0 starts the file, 65535 ends it and carries the extra), u16 name length, name, data */
    private void upload(Session s, ByteBuffer in) {
        int seq = in.getShort() & 0xffff;
        byte[] n = new byte[in.getShort() & 0xffff];
        in.get(n);
        String name = new File(new String(n, StandardCharsets.UTF_8)).getName();
        byte[] rest = new byte[in.remaining()];
        in.get(rest);
        try {
            if (seq == 0) {
                OutputStream old = s.uploads.put(name, new FileOutputStream(new File(folder, name)));
                if (old != null) {
                    old.close();
                }
            }
            OutputStream out = s.uploads.get(name);
            if (out == null) {
                return;
            }
            if (seq == 0xffff) {
                s.uploads.remove(name).close();
                FILE_EXTRAS.put(name, new String(rest, StandardCharsets.UTF_8));
                FILES.put(name, new File(folder, name));
            } else {
                out.write(rest);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** u16 type, i32 length (from itself to the end), then the sample; a length that does not match drops it. */
    private static void input(Session s, int type, ByteBuffer in) {
        int start = in.position();
        if (in.remaining() < 4 || in.getInt() != in.limit() - start) {
            return;
        }
        JSONObject e = new JSONObject();
        try {
            int id = in.get();
            if (type == 4) {
                e.put("type", "key").put("id", id).put("downTime", in.getLong()).put("eventTime", in.getLong())
                        .put("action", in.getInt()).put("modifiers", in.getInt()).put("keyCode", in.getInt())
                        .put("scanCode", in.getInt());
            } else if (type == 5) {
                e.put("type", "touch").put("id", id).put("downTime", in.getLong()).put("eventTime", in.getLong())
                        .put("action", in.getInt());
                JSONArray fingers = new JSONArray();
                for (int i = in.getInt(); i > 0; i--) {
                    fingers.put(new JSONObject().put("id", in.getInt()).put("x", in.getFloat()).put("y", in.getFloat()));
                }
                e.put("fingers", fingers);
            } else {
                e.put("type", "sensor").put("id", id).put("timestamp", in.getLong()).put("sensorType", in.getInt());
                int count = in.getInt();
                e.put("accuracy", in.getInt());
                JSONArray values = new JSONArray();
                for (int i = 0; i < count; i++) {
                    values.put(in.getFloat());
                }
                e.put("values", values);
            }
            s.inputs.add(e);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason) {
        Session s = session(conn);
        if (s != null) {
            for (OutputStream out : s.uploads.values()) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            s.uploads.clear();
        }
    }
}
