/*
 * Tests how AcsPlayerRequest handles cloud responses, with the CloudApi server started in setUp.
 * checkHttpResult turns an HTTP status and JSON envelope into an AcsPlayerException, and needRetry
 * then judges that exception by its origin code and client code. A start that finds no free device
 * is timed through autoStream's retries. Signed JSON calls are shown to pass with the issued
 * secret and to be refused with a changed one.
 */
package com.zallevan.client.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.cylara.utils.HttpHelper;
import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.CloudShareApiType;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.exception.AcsPlayerException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

import stub.CloudApi;

/** The rules the cloud requests rest on: the envelope, its error codes, retries and signatures. */
@RunWith(RobolectricTestRunner.class)
public class IRequestTest {

    /**
     * One request instance serves every check; tests that need user and phone ids set them through
     * putBundle.
     */
    private final AcsPlayerRequest request = new AcsPlayerRequest();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // A proxy that returns null for every callback, so callbacks raised during requests are
        // ignored.
        CloudAppClient.init(context, (CloudAppClient.Callback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CloudAppClient.Callback.class}, (p, m, a) -> null));
        CloudApi.start();
        CloudApi.reset(0, 0);
    }

    /**
     * Builds a response by hand, so checkHttpResult can be fed any status and body without a
     * network call.
     */
    private static HttpHelper.HttpResponse response(int status, String content) {
        HttpHelper.HttpResponse r = new HttpHelper.HttpResponse();
        r.responseCode = status;
        r.content = content;
        return r;
    }

    /**
     * Returns the exception that checkHttpResult throws, and fails the test if the response is
     * accepted; a rejection of another type makes the cast throw ClassCastException.
     */
    private AcsPlayerException rejected(HttpHelper.HttpResponse response) {
        try {
            request.checkHttpResult(response);
        } catch (Exception e) {
            return (AcsPlayerException) e;
        }
        fail("accepted " + response.content);
        return null;
    }

    @Test
    public void envelopeFailuresMapToTheClientCodesAndOnlyBusyAndLimitingAreRetried() {
        // An envelope with code 1 and a data field is accepted without an exception.
        request.checkHttpResult(response(200, "{\"code\":1,\"message\":\"ok\",\"data\":true}"));

        // Non-200 statuses map to their own client codes: -1 gives 5021100 and 401 gives 5021002.
        // A 503 gives 5021101, which needRetry accepts, while a 500 is not retried.
        assertEquals(5021100, rejected(response(-1, null)).getCode());
        assertEquals(5021002, rejected(response(401, "")).getCode());
        AcsPlayerException limiting = rejected(response(503, ""));
        assertEquals(5021101, limiting.getCode());
        assertTrue(request.needRetry(limiting.getOriginCode(), limiting.getCode()));
        AcsPlayerException other = rejected(response(500, ""));
        assertFalse(request.needRetry(other.getOriginCode(), other.getCode()));

        // With status 200 the body decides. An empty body gives 5021102 and envelope code -401
        // gives 502401. Code 10023 also gives 5021102 but keeps "10023" as the origin code, and
        // needRetry accepts it.
        assertEquals(5021102, rejected(response(200, "")).getCode());
        assertEquals(502401, rejected(response(200, "{\"code\":-401,\"message\":\"expired\"}")).getCode());
        AcsPlayerException busy = rejected(response(200, "{\"code\":10023,\"message\":\"busy\",\"data\":null}"));
        assertEquals(5021102, busy.getCode());
        assertEquals("10023", busy.getOriginCode());
        assertTrue(request.needRetry(busy.getOriginCode(), busy.getCode()));
        // An envelope with code 1 but no data key still fails with 5021102, and needRetry refuses
        // it. The same client code is therefore retried or not depending only on the origin code.
        AcsPlayerException empty = rejected(response(200, "{\"code\":1,\"message\":\"ok\"}"));
        assertEquals(5021102, empty.getCode());
        assertFalse(request.needRetry(empty.getOriginCode(), empty.getCode()));
    }

    @Test
    public void aStartWithNoFreeDeviceIsRetriedThreeTimesThenFails() {
        // For this user, phone and package the start ends with origin code 10023, which the test
        // name describes as no free device.
        Bundle b = new Bundle();
        b.putString("pkgName", "com.game.full");
        b.putString("userId", "u-full");
        b.putString("userPhoneId", "phone-full");
        b.putString("accessToken", "token-full");
        request.putBundle(b);
        // The start is expected to be tried three more times; the 3000 ms lower bound checks that
        // time passes between tries instead of failing at once.
        long begin = System.currentTimeMillis();
        try {
            request.autoStream(context);
            fail("started without a device");
        } catch (Exception e) {
            assertEquals("10023", ((AcsPlayerException) e).getOriginCode());
        }
        assertTrue(System.currentTimeMillis() - begin >= 3000);
    }

    @Test
    public void jsonCallsAreSignedWithTheIssuedSecretAndAWrongSecretIsRefused() throws Exception {
        CloudApi.reset(1, 0);
        Bundle b = new Bundle();
        b.putString("userId", "u-sign");
        b.putString("userPhoneId", "phone-sign");
        // an access token is the AES key the client derives its request key with: 32 characters
        b.putString("accessToken", "0123456789abcdef0123456789abcdef");
        // no secret key: the request first takes a token and its secret from the server
        String ok = RequestFactory.getRequest().getAvailableDevices(context, b);
        // Code 1 shows that the call signed with the freshly issued secret was accepted.
        assertEquals(1, new JSONObject(ok).getInt("code"));

        // A second getAuthToken call returns an access token and a secret. The forged copy keeps
        // that token but prefixes the secret with "not-", so only the signature differs from a
        // valid call.
        Bundle issued = new Bundle(b);
        JSONObject token = new JSONObject(request.getAuthToken(context, issued));
        Bundle forged = new Bundle(b);
        forged.putString("accessToken", token.getString("accessToken"));
        forged.putString("secretKey", "not-" + token.getString("secretKey"));
        Result r = new Result();
        // requestShare reports through the listener. The loop idles the main looper every 20 ms
        // for up to 20 seconds, until either field is set.
        HttpRequester.requestShare(CloudShareApiType.SHARE_API_TYPE_AVAILABLE_DEVICES, forged, r);
        long end = System.currentTimeMillis() + 20_000;
        while (r.error == null && r.success == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The server refuses the mismatched signature with code -401 in the error body, the same
        // envelope code that checkHttpResult maps to 502401.
        assertEquals(-401, new JSONObject(r.error).getInt("code"));
    }

    /**
     * A listener that keeps the last success or error string; the fields are volatile, so a write
     * from any thread is seen by the polling loop.
     */
    static final class Result implements IRequestListener {
        volatile String success;
        volatile String error;

        @Override
        public void onSuccess(String result) {
            success = result;
        }

        @Override
        public void onError(String result) {
            error = result;
        }
    }
}
