/*
 * doPost builds the form body on the calling thread and runs the blocking POST on a shared pool.
 * It then posts the outcome to the main looper, where a null response becomes onCancel and any
 * text becomes onResponse. Values are encoded through the overridable encode, so a subclass can
 * change that step while keys are always URL-encoded.
 */
package rendavik.cs.com.rendavik.common.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步表单POST：在子线程请求，在主线程回调。参数的键和值都做URL编码
 */
public class CSMasterAsyTask {

    /**
     * The cached pool reuses idle threads and adds one for each concurrent request; every instance
     * shares it.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so callbacks run on the main thread whichever thread called
     * doPost.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static CSMasterAsyTask newInstance() {
        return new CSMasterAsyTask();
    }

    public void doPost(final String url, Map<String, ?> params, final CSMasterHttpCallBack callBack) {
        // The map is read here, on the caller's thread, so later changes to it do not reach the
        // request.
        final String body = buildBody(params);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final String response = post(url, body);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // An HTTP error, a timeout and any other exception all arrive as null, so
                        // onCancel cannot tell them apart.
                        if (response == null) {
                            callBack.onCancel();
                        } else {
                            callBack.onResponse(response);
                        }
                    }
                });
            }
        });
    }

    /** 参数值的编码；null按空串发送 */
    protected String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * For entries a→"x y" and b→null, this gives "a=x+y&b=", in the map's iteration order; an
     * empty map gives an empty body.
     */
    private String buildBody(Map<String, ?> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, ?> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(encode(e.getValue() == null ? "" : String.valueOf(e.getValue())));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /** 返回响应内容；网络错误或HTTP错误码返回null */
    private String post(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // A 15 s limit for connecting and another for reading; running out of either ends in
            // null.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // getResponseCode blocks until the server answers; for 4xx and 5xx, getInputStream
            // would throw, so null is returned before reading.
            if (conn.getResponseCode() >= 400) {
                Log.e("CSMasterAsyTask", url + " HTTP " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // Reads in 4 KB chunks until the end of the stream.
            for (int n; (n = in.read(b)) != -1; ) {
                buf.write(b, 0, n);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the response declares.
            return buf.toString("UTF-8");
        } catch (Exception e) {
            Log.e("CSMasterAsyTask", url + " " + e);
            return null;
        } finally {
            // Runs after success, after an error and after the early return alike.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
