/*
 * Starts StubServer with an echo route before each test, then checks one exchange whose body and
 * header come back in the answer and one unrouted path that ends in 404 with no content.
 */
package com.cylara.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stub.StubServer;

/** BSHttp driven in the order the engine drives it: open, request, writeHeader, flush, read, close. */
@RunWith(RobolectricTestRunner.class)
public class BSHttpTest {
    @Before
    public void startServer() throws Exception {
        StubServer.start();
        // Answers 2500 bytes of 'a' with the request body copied over the start, so the body must
        // be at most 2500 bytes, and echoes X-Req back as X-Echo.
        StubServer.route("/bshttp/echo", ex -> {
            byte[] answer = new byte[2500];
            Arrays.fill(answer, (byte) 'a');
            byte[] body = StubServer.body(ex);
            System.arraycopy(body, 0, answer, 0, body.length);
            ex.getResponseHeaders().add("X-Echo", ex.getRequestHeaders().getFirst("X-Req"));
            StubServer.send(ex, 200, "text/plain", answer);
        });
    }

    @Test
    public void postsOverTlsAndReadsALongAnswer() {
        BSHttp http = new BSHttp();
        http.open("localhost", 443, 1);
        http.request(2, "/bshttp/echo");
        http.writeHeader("X-Req", "42");
        // flush sends the body and returns the status; the answer then starts with the echoed
        // hello followed by padding.
        assertEquals(200, http.flush("hello".getBytes(), 20000));
        assertEquals(2500, http.readContentLength());
        assertEquals("helloaaa", new String(http.readContent(), 0, 8));
        assertEquals("42", http.readHeader("X-Echo"));
        assertEquals("OK", http.readDescription());
        http.close();
        // After close, readContentLength reports -1.
        assertEquals(-1, http.readContentLength());
    }

    @Test
    public void anErrorStatusComesBackWithoutContent() {
        BSHttp http = new BSHttp();
        http.open("localhost", 80, 0);
        http.request(1, "/bshttp/none");
        // With a null body and no route, flush returns 404, the length reads 0 and the content is
        // null.
        assertEquals(404, http.flush(null, 20000));
        assertEquals(0, http.readContentLength());
        assertNull(http.readContent());
    }
}
