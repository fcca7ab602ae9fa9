package com.cylara.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
    private String base;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " " + body
                    + " " + ex.getRequestHeaders().getFirst("Token"));
            byte[] answer = ex.getRequestURI().getPath().equals("/missing")
                    ? "gone".getBytes() : "line1\nline2".getBytes();
            if (ex.getRequestURI().getPath().equals("/cut")) {
                ex.sendResponseHeaders(200, 0);
                ex.getResponseBody().write(answer);
                ex.getResponseBody().flush();
                throw new IOException("connection dropped");
            }
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void queryIsEncodedWithoutTheCallersSignAndEndsWithTimestampAndSign() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("name", "a b&c");
        params.put("empty", null);
        params.put("sign", "forged");
        String query = HttpHelper.buildQuery(params, "key");
        assertTrue(query, query.matches("name=a\\+b%26c&empty=&\\d{13}&sign=.*"));
        assertFalse(query.contains("forged"));
    }

    @Test
    public void getAndPostCarryQueryHeadersAndBody() throws Exception {
        HttpHelper.HttpRequest get = new HttpHelper.HttpRequest(base + "/get", 3000);
        get.params = new LinkedHashMap<>();
        get.params.put("id", "7");
        get.headers = new LinkedHashMap<>();
        get.headers.put("Token", "t1");
        HttpHelper.HttpResponse response = HttpHelper.get(get);
        assertEquals(200, response.responseCode);
        assertEquals("line1\nline2\n", response.content);
        assertTrue(seen.take().matches("GET id=7&\\d{13}&sign=\\S* +t1"));

        HttpHelper.HttpRequest post = new HttpHelper.HttpRequest(base + "/post", 3000);
        post.body = "k=v".getBytes();
        response = HttpHelper.post(post);
        assertEquals(200, response.responseCode);
        assertEquals("POST null k=v null", seen.take());
    }

    @Test
    public void errorStatusKeepsItsBodyAndNoServerGivesMinusOne() {
        HttpHelper.HttpResponse missing = HttpHelper.getSimple(base + "/missing", 3000);
        assertEquals(404, missing.responseCode);
        assertEquals("gone\n", missing.content);

        server.stop(0);
        assertEquals(-1, HttpHelper.getSimple(base + "/get", 1000).responseCode);
    }

    @Test
    public void downloadWritesTheFileAndOnlyOnSuccess() throws Exception {
        File target = new File(tmp.getRoot(), "f.bin");
        assertEquals(200, HttpHelper.download(base + "/file", 3000, target, null).responseCode);
        assertEquals("line1\nline2", new String(Files.readAllBytes(target.toPath())));

        File absent = new File(tmp.getRoot(), "absent.bin");
        assertEquals(404, HttpHelper.download(base + "/missing", 3000, absent, null).responseCode);
        assertFalse(absent.exists());

        // the connection drops partway through the file
        assertEquals(-1, HttpHelper.download(base + "/cut", 3000, new File(tmp.getRoot(), "cut.bin"), null).responseCode);
    }

    @Test
    public void md5IsHexAndTheFileDigestMatchesUnlessAborted() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CryptoUtils.md5("abc"));
        File file = tmp.newFile("abc.txt");
        Files.write(file.toPath(), "abc".getBytes());
        assertEquals(CryptoUtils.md5("abc"), CryptoUtils.md5File(file));
        assertNull(CryptoUtils.md5File(file, (current, total) -> false));
    }

    @Test
    public void aesRoundTripCutsTrailingZerosAndRejectsBadKeys() {
        String key = "0123456789abcdef";
        String secret = CryptoUtils.encryptAes(key, "hello\0\0");
        assertEquals("hello", CryptoUtils.decryptAes(key, secret));
        assertNull(CryptoUtils.encryptAes("short", "hello"));
        assertNull(CryptoUtils.decryptAes("fedcba9876543210", secret));
    }
}
