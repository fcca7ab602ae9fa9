package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backends (the cloud API, the game-box site, the upload, log and
 * control channels): one small server on this machine. It listens for HTTP on port 80 and
 * HTTPS on port 443 of the address the build's hosts file maps the backends' host names to
 * (system property {@code stub.ip}), with the key store the build made ({@code stub.dir}).
 * Each backend registers its paths with {@link #route}; the longest matching prefix answers.
 */
public final class StubServer {

    private static final Map<String, HttpHandler> ROUTES = new ConcurrentSkipListMap<>();
    private static HttpServer http;
    private static HttpsServer https;
    private static SSLContext ssl;

    private StubServer() {
    }

    /** Starts both listeners once; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (http != null) {
            return;
        }
        InetAddress ip = address();
        HttpHandler dispatcher = StubServer::dispatch;
        http = HttpServer.create(new InetSocketAddress(ip, 80), 0);
        http.createContext("/", dispatcher);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        https = HttpsServer.create(new InetSocketAddress(ip, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", dispatcher);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
    }

    /** The address the listeners (and any WebSocket listener of a backend) bind to. */
    public static InetAddress address() throws IOException {
        return InetAddress.getByName(System.getProperty("stub.ip", "127.0.0.1"));
    }

    /** TLS context over the build's key store, for HTTPS and for secure WebSocket listeners. */
    public static synchronized SSLContext sslContext() throws Exception {
        if (ssl == null) {
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(System.getProperty("stub.dir", "target/stub") + "/server.jks")) {
                ks.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
        }
        return ssl;
    }

    /** Registers a handler for every path that starts with {@code prefix}. */
    public static void route(String prefix, HttpHandler handler) {
        ROUTES.put(prefix, handler);
    }

    /** The request's path; a project's calls come under its id first: /<projectId>/<application>/... */
    public static String path(HttpExchange ex) {
        return ex.getRequestURI().getPath().replaceFirst("^/\\d+/", "/");
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        String path = path(ex);
        HttpHandler best = null;
        int bestLen = -1;
        for (Map.Entry<String, HttpHandler> e : ROUTES.entrySet()) {
            if (path.startsWith(e.getKey()) && e.getKey().length() > bestLen) {
                best = e.getValue();
                bestLen = e.getKey().length();
            }
        }
        try {
            if (best == null) {
                send(ex, 404, "text/plain", "no route " + path);
            } else {
                best.handle(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    public static byte[] body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(out);
        return out.toByteArray();
    }

    /** Query parameters, then form-encoded body parameters (the body is read). */
    public static Map<String, String> params(HttpExchange ex, byte[] body) {
        Map<String, String> map = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), map);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body != null && type != null && type.contains("x-www-form-urlencoded")) {
            parse(new String(body, StandardCharsets.UTF_8), map);
        }
        return map;
    }

    static void parse(String s, Map<String, String> map) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    public static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    /** Hex MD5 of the text's UTF-8 bytes, as the clients sign their requests. */
    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
