package stub;

import com.sun.net.httpserver.HttpExchange;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the object storage the client logs go to and the backup archives come from. The
 * cloud API hands out URLs signed here (HMAC-SHA256 over method, content type, expiry and path);
 * a PUT with a valid signature stores the body, a GET with one reads an object back.
 */
public final class ObsServer {

    public static final String HOST = "obs.zennorio.example";
    /** Stored objects by key. */
    public static final Map<String, byte[]> OBJECTS = new ConcurrentHashMap<>();
    private static final byte[] KEY = new byte[32];
    private static boolean started;

    static {
        new SecureRandom().nextBytes(KEY);
    }

    private ObsServer() {
    }

    /** Starts the stand-in server (if needed) and registers the storage path; idempotent. */
    public static synchronized void start() throws Exception {
        StubServer.start();
        if (!started) {
            StubServer.route("/obs/", ObsServer::handle);
            started = true;
        }
    }

    /** What the cloud API answers for an upload URL: {"signedUrl", "headers": {"Host", "Content-Type"}}. */
    public static JSONObject sign(String objectKey, String contentType) throws Exception {
        return new JSONObject().put("signedUrl", url("PUT", objectKey, contentType))
                .put("headers", new JSONObject().put("Host", HOST).put("Content-Type", contentType));
    }

    /**
     * A signed URL to the backup archive of a cloud phone; the first call makes the archive: a tar
     * of the phone's data/local and data/data trees.
     */
    public static String backupUrl(String userPhoneId) throws Exception {
        String key = "backup/" + userPhoneId + ".tar";
        if (!OBJECTS.containsKey(key)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (TarArchiveOutputStream tar = new TarArchiveOutputStream(out)) {
                for (String name : new String[]{"./data/local/tmp/install.log", "./data/data/" + userPhoneId + "/files/save.dat"}) {
                    byte[] data = ("backup of " + userPhoneId + ": " + name).getBytes(StandardCharsets.UTF_8);
                    TarArchiveEntry entry = new TarArchiveEntry(name);
                    entry.setSize(data.length);
                    tar.putArchiveEntry(entry);
                    tar.write(data);
                    tar.closeArchiveEntry();
                }
            }
            OBJECTS.put(key, out.toByteArray());
        }
        return url("GET", key, "");
    }

    private static String url(String method, String objectKey, String contentType) throws Exception {
        long expires = System.currentTimeMillis() / 1000 + 900;
        return "https://" + HOST + "/obs/" + objectKey + "?Expires=" + expires + "&Signature="
                + signature(method, contentType, expires, "/obs/" + objectKey);
    }

    private static String signature(String method, String contentType, long expires, String path) {
        byte[] sig;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            sig = mac.doFinal((method + "\n" + contentType + "\n" + expires + "\n" + path).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : sig) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        byte[] body = StubServer.body(ex);
        Map<String, String> query = StubServer.params(ex, null);
        String type = "PUT".equals(method) ? String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")) : "";
        long expires = Long.parseLong(query.getOrDefault("Expires", "0"));
        if (expires < System.currentTimeMillis() / 1000
                || !signature(method, type, expires, path).equals(query.get("Signature"))) {
            StubServer.send(ex, 403, "text/plain", "SignatureDoesNotMatch");
            return;
        }
        String key = path.substring("/obs/".length());
        if ("PUT".equals(method)) {
            OBJECTS.put(key, body);
            StubServer.send(ex, 200, "text/plain", "");
        } else if (OBJECTS.containsKey(key)) {
            StubServer.send(ex, 200, "application/octet-stream", OBJECTS.get(key));
        } else {
            StubServer.send(ex, 404, "text/plain", "NoSuchKey");
        }
    }
}
