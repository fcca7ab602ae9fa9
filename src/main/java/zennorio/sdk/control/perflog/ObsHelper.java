/*
 * Uploads a file in two HTTP phases: fetchObsInfo GETs a JSON description from an info URL with an
 * access token and object path, and putFile then PUTs the file to the signed URL, sending the
 * headers that description carries. upload runs the two phases in order, retrying each one, and
 * the shared client below is used only for the PUT. The result is a plain boolean, and failures
 * are logged through Logger rather than thrown.
 */
package zennorio.sdk.control.perflog;

import android.text.TextUtils;

import com.cylara.acsdk.adapter.PlayerConfig;
import com.cylara.utils.HttpHelper;
import com.cylara.utils.Logger;
import com.cylara.utils.StringCodec;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

final class ObsHelper {
    /**
     * Connect, read and write timeouts are each 6000 ms. Redirects, automatic retries and caching
     * are all off, so upload's own loop is the only retry.
     */
    static final OkHttpClient client = buildClient(6000);

    private static OkHttpClient buildClient(int timeoutMillis) {
        return new OkHttpClient.Builder().connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS).readTimeout(timeoutMillis, TimeUnit.MILLISECONDS).writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS).followRedirects(false).retryOnConnectionFailure(false).cache(null).build();
    }

    /**
     * Each key in "headers" becomes a request header and replaces any earlier value of that name.
     * The body is the file, sent as text/plain whatever it holds. A non-empty response body must
     * be JSON, or a JSONException reaches upload's catch. The status code is added as "rspCode",
     * and the finally closes the response on every path.
     */
    private static JSONObject putFile(JSONObject obsInfoObj, File file) throws Exception {
        Request.Builder builder = new Request.Builder();
        builder.url(obsInfoObj.getString("signedUrl"));
        JSONObject headersObj = obsInfoObj.getJSONObject("headers");
        Iterator<?> keys = headersObj.keys();
        while (keys.hasNext()) {
            String name = (String) keys.next();
            builder.header(name, headersObj.getString(name));
        }
        Request request = builder.put(RequestBody.create(MediaType.parse("text/plain"), file)).build();
        Response response = client.newCall(request).execute();
        try {
            if (response.body() != null) {
                String content = response.body().string();
                if (!TextUtils.isEmpty(content)) {
                    JSONObject json = new JSONObject(content);
                    return json.put("rspCode", response.code());
                }
            }
            return new JSONObject().put("rspCode", response.code());
        } finally {
            response.close();
        }
    }

    /**
     * Returns the parsed body only for status 200 with non-empty content, and null otherwise. With
     * no box id, phone_id gets a new StringCodec.randomString(6) value on every call and no
     * deviceId param is sent. With a box id, that id fills both.
     */
    private static JSONObject fetchObsInfo(String obsInfoUrl, String accessToken, String objectPath) throws Exception {
        HttpHelper.HttpRequest request = new HttpHelper.HttpRequest(obsInfoUrl, 3000);
        request.headers = new HashMap();
        request.headers.put("ACCESS_TOKEN", accessToken);
        request.headers.put("os", "android");
        request.params = new HashMap();
        request.params.put("objectPath", objectPath);
        String boxId = PlayerConfig.getBoxId();
        if (TextUtils.isEmpty(boxId)) {
            String phoneId = StringCodec.randomString(6);
            request.headers.put("phone_id", phoneId);
        } else {
            request.params.put("deviceId", boxId);
            request.headers.put("phone_id", boxId);
        }
        HttpHelper.HttpResponse response = HttpHelper.get(request);
        if (response.responseCode == 200 && !TextUtils.isEmpty(response.content)) {
            return new JSONObject(response.content);
        }
        return null;
    }

    private static boolean isValidInfo(JSONObject obsInfoObj) {
        return obsInfoObj != null && obsInfoObj.has("signedUrl") && obsInfoObj.has("headers");
    }

    // Fetches a signed upload URL, then PUTs the file to it; each step is tried up to three times.
    static boolean upload(String obsInfoUrl, String accessToken, String objectPath, File file) {
        JSONObject obsInfo = null;
        int fetchAttemptsLeft = 3;
        // The counter is read and decremented before the check, so the loop runs with 3, 2 and 1
        // and breaks at 0, giving three attempts. A null result sleeps one second before the next
        // try, while an exception goes straight to the next attempt.
        while (true) {
            int attemptsLeft = fetchAttemptsLeft;
            fetchAttemptsLeft = attemptsLeft - 1;
            if (attemptsLeft <= 0) {
                break;
            }
            try {
                obsInfo = fetchObsInfo(obsInfoUrl, accessToken, objectPath);
                if (obsInfo != null) {
                    // Only the "data" member is kept. If it is missing, getJSONObject throws,
                    // obsInfo keeps the whole response, and the loop tries again.
                    obsInfo = obsInfo.getJSONObject("data");
                    break;
                }
                Thread.sleep(1000L);
            } catch (Exception e) {
                Logger.error("OBSHelper", e.toString());
                e.printStackTrace();
            }
        }
        // Rejects a null result, or one lacking "signedUrl" or "headers", since putFile needs
        // both.
        if (!isValidInfo(obsInfo)) {
            return false;
        }
        int putAttemptsLeft = 3;
        while (true) {
            int nextAttemptsLeft = putAttemptsLeft - 1;
            if (putAttemptsLeft <= 0) {
                return false;
            }
            try {
                JSONObject rsp = putFile(obsInfo, file);
                // Only status 200 counts as success. Any other code waits one second and retries,
                // and the method returns false after the third failure.
                if (rsp != null && 200 == rsp.getInt("rspCode")) {
                    return true;
                }
                Thread.sleep(1000L);
            } catch (Exception e2) {
                Logger.error("OBSHelper", e2.toString());
                e2.printStackTrace();
            }
            putAttemptsLeft = nextAttemptsLeft;
        }
    }
}
