/*
 * Turns one session's Bundle (user ids, tokens, package name, server results) into signed or plain
 * HTTP requests against hosts chosen by environment. A typical session calls start. That either
 * joins a queue through QueueController or calls autoStream. autoStream may poll an async task,
 * waits for backup state, opens the stream, fetches codec and profile data and finally writes
 * address, port and session tokens back into the bundle. The environment, member id and project id
 * are static, so every instance shares them. Subclasses supply recycle.
 */
package com.zallevan.client.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.CloudAppConst;
import com.zallevan.client.api.CloudAppEnv;
import com.zallevan.client.exception.AcsPlayerException;
import com.zallevan.client.player.PlayerEventHub.PlayerFlags;
import com.zallevan.client.queue.QueueController;
import com.zallevan.client.trace.AcsTracer;
import com.zallevan.client.trace.BehaviorTracer;
import com.zallevan.client.trace.StreamTracer;
import com.zallevan.client.utils.DomainUtils;
import com.zallevan.client.utils.NetworkInfo;
import com.zallevan.client.utils.SpUtils;
import com.zallevan.client.utils.UrlUtils;
import com.zallevan.client.utils.Utils;
import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.utils.AppInitializer;
import com.cylara.utils.CryptoUtils;
import com.cylara.utils.DeviceHelper;
import com.cylara.utils.HttpHelper;
import com.cylara.utils.Log2;
import com.cylara.utils.StringUtils;
import com.sq.sdk.zennorio.R;
import ixdevia.launcher.PlayerLauncher;
import ixdevia.ixdevia.control.SdkHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class IRequest {
    /**
     * Shared by every instance. assembleStreamBundle or setMemberId set it from outside. getMemId
     * and queryConfigInfo fill it with an environment default when it is empty, and setEnv
     * overwrites it whenever the environment actually changes.
     */
    private static String memberId;
    /**
     * When non-empty, getHost inserts it plus a slash between the host and the path. Setting it
     * therefore changes every URL built afterwards, for all instances.
     */
    protected static String projectId;
    /**
     * Picks which string resources supply hosts and application ids. getHost,
     * getPoolApplicationId, getSCApplicationId and queryConfigInfo reset it to PRO_CLUSTER if it
     * is null, which changes it for every instance.
     */
    protected static CloudAppEnv env = CloudAppEnv.PRO_CLUSTER;
    /** The request that was last given a bundle; RequestFactory.restoreBundle copies from it. */
    static IRequest lastFilled;

    /**
     * Per-instance session state, mutated in place and never replaced, so anyone holding it
     * through getBundle sees later changes. Methods that take their own Bundle parameter often
     * still read or write this one; for example, buildParams always signs with this bundle's
     * userId and userPhoneId.
     */
    protected final Bundle requestBundle = new Bundle();
    /**
     * Reset by autoStream(Context), including restarts that go through it, and read in
     * parseStreamingResult to log how long start-up took, retries included.
     */
    protected long startTime = 0L;

    static CloudAppEnv getEnv() {
        return env;
    }

    /**
     * Reads the whole stream as text in the platform default charset and concatenates lines with
     * their line breaks removed, so a multi-line body comes back as one line. The input stream,
     * the reader and the buffered reader are closed one by one, and a failing close is only
     * printed. A read failure escapes unchecked through rethrowUnchecked.
     */
    private static String readStream(InputStream is) {
        try {
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader bReader = new BufferedReader(isr);
            String result = "";
            String line;
            while ((line = bReader.readLine()) != null) {
                result += line;
            }
            try {
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                isr.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                bReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Fetches a URL with a plain GET and returns its body as text, with 5-second connect and read
     * timeouts. A 4xx/5xx status makes getInputStream throw, and that checked IOException is
     * rethrown unchecked. This is why the i18n loaders wrap each call in catch (Exception).
     */
    public static String downloadStringFile(String assetPath) {
        String result = "";
        try {
            URL url = new URL(assetPath);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(5000);// 读取超时 单位毫秒
            connection.setConnectTimeout(5000);// 连接超时 单位毫秒
            connection.setRequestMethod("GET");// 设置请求方式
            connection.connect();// 连接
            InputStream is = connection.getInputStream();
            try {
                result = readStream(is);
            } catch (Exception e) {
                e.printStackTrace();
                throw rethrowUnchecked(e);
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
        return result;
    }

    /**
     * POSTs the JSON as UTF-8 and returns a new object of the form {code: HTTP status, data: raw
     * body text}. The body is not parsed, so callers must read the status themselves. Both
     * timeouts come from CloudAppConst.REQUEST_TIMEOUT.
     */
    public static JSONObject postJson(String url, final JSONObject jsonObject) {
        try {
            Log2.info("IRequest", String.format("postJson url is %s and json is %s", url, jsonObject));
            String jsonString = "";

            URL url_ = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) url_.openConnection();
            connection.setConnectTimeout(CloudAppConst.REQUEST_TIMEOUT);// 连接超时 单位毫秒
            connection.setReadTimeout(CloudAppConst.REQUEST_TIMEOUT);// 读取超时 单位毫秒

            connection.setRequestMethod("POST");// 设置请求方式
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Charset", "UTF-8");

            connection.setDoOutput(true);
            connection.setDoInput(true);

            connection.connect();// 连接

            OutputStream outs = connection.getOutputStream();
            outs.write(jsonObject.toString().getBytes("UTF-8"));
            outs.flush();
            outs.close();

            // The status is read before the body, so it is available even when the body below
            // comes from the error stream.
            int responseCode = connection.getResponseCode();
            Log2.info("IRequest", "postJson responseCode is " + responseCode);
            InputStream is = null;
            // For a 4xx/5xx status getInputStream throws. The exception is printed and the error
            // stream is read instead, so error bodies still reach the caller in data.
            try {
                is = connection.getInputStream();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (is == null) {
                is = connection.getErrorStream();
            }
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(is));

            String line;
            while ((line = in.readLine()) != null) {
                jsonString += line;
            }
            in.close();

            JSONObject retJsonObject = new JSONObject();
            retJsonObject.putOpt("code", responseCode);
            retJsonObject.putOpt("data", jsonString);
            connection.disconnect();
            return retJsonObject;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Writes the JSON as UTF-8 with only content-type style headers and no signature or token,
     * then returns the body read through readStream. The four trace upload methods use it. Any
     * failure, including an error status that makes getInputStream throw, escapes unchecked.
     */
    public static String postJsonUnSign(final JSONObject paramJson, final String urlPath) {

        String responseJsonString = "";

        try {

            URL url = new URL(urlPath);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("GET"); // 设置请求方式
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(CloudAppConst.REQUEST_TIMEOUT);// 连接超时 单位毫秒
            conn.setReadTimeout(CloudAppConst.REQUEST_TIMEOUT);// 读取超时 单位毫秒
            conn.connect();/* 发送请求参数 */

            OutputStream outs = conn.getOutputStream();
            outs.write(paramJson.toString().getBytes("UTF-8"));
            responseJsonString = readStream(conn.getInputStream());

            outs.flush();
            outs.close();
            conn.disconnect();
            return responseJsonString;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Static, so it affects the URLs that getHost builds for every instance from now on.
     */
    public static void setProjectId(String projectId) {
        IRequest.projectId = projectId;
    }

    /**
     * Only a real change of environment resets memberId to the table getMemId and queryConfigInfo
     * also use: LOCAL and PRO get "415", anything else "159". Setting the same environment again
     * keeps a member id the server sent earlier.
     */
    static void setEnv(CloudAppEnv newEnv) {
        if (env != newEnv) {
            Log.i("IRequest", " setEnv = " + newEnv.getValue() + ", update memberId");
            if (newEnv == CloudAppEnv.LOCAL) {
                memberId = "415";
            } else if (newEnv == CloudAppEnv.PRO) {
                memberId = "415";
            } else {
                memberId = "159";
            }
        }
        env = newEnv;
    }

    /**
     * Resolves the endpoint path from resources and delegates to the five-argument overload, which
     * receives that path in its applicationId parameter. The other short wrappers below follow the
     * same pattern.
     */
    public boolean acquireCtrl(final Context context, final String auditToken, final String rights, final String rightOwner) {
        final String path = context.getString(R.string.api_acquire_ctr);
        return acquireCtrl(context, path, auditToken, rights, rightOwner);
    }

    /**
     * Copies the connection details of a start or join reply into bundle; a root code other than 1
     * throws a RuntimeException with the server's message. The address is chosen in three stages.
     * External comes first. Internal follows when external gave an empty address or port 0. Last,
     * an accessInfos entry whose isp equals the device's ISP replaces address and port but keeps
     * atype. Example: external {A, aport 0}, internal {B, 7000, atype 1} and a matching
     * accessInfos {C, 8000} yield C, 8000, atype 1.
     */
    protected void assembleStreamBundle(final Bundle bundle, final JSONObject resultRoot) {
        try {
            if (resultRoot.getInt("code") != 1) {
                throw new RuntimeException(resultRoot.getString("message"));
            }
            final JSONObject data = resultRoot.getJSONObject("data");
            bundle.putString("roomSession", data.getString("roomSession"));
            bundle.putString("token", data.getString("roomPlayerSession"));
            String address = "";
            int aport = 0;
            int atype = 0;
            JSONObject external = data.optJSONObject("external");
            JSONArray infoArray = data.optJSONArray("accessInfos");
            // maxTrialTime goes into this instance's requestBundle, not into the bundle argument.
            // The value -1 stands for absent and is not stored.
            int maxTrialTime = data.optInt("maxTrialTime", -1);
            if (-1 != maxTrialTime && requestBundle != null) {
                requestBundle.putInt("maxTrialTime", maxTrialTime);
            }

            if (external != null) {
                address = external.optString("address");
                aport = external.optInt("aport", 0);
                atype = external.optInt("atype", 0);
            }
            if (address.isEmpty() || aport == 0) {
                JSONObject internal = data.optJSONObject("internal");
                if (internal != null) {
                    address = internal.optString("address");
                    aport = internal.optInt("aport", 0);
                    atype = internal.optInt("atype", 0);
                }
            }
            // The loop stops at the first entry whose isp equals the device's. An entry without an
            // isp field reads as an empty string, so it matches only when getIsp also returns an
            // empty string.
            if (infoArray != null) {
                Log2.info("IRequest", " accessInfos == " + infoArray);
                String isp = NetworkInfo.getIsp(AppInitializer.getAppContext());
                int length = infoArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject item = infoArray.optJSONObject(i);
                    String isp1 = item.optString("isp");
                    if (isp.equals(isp1)) {
                        address = item.optString("publicIp");
                        aport = item.optInt("publicPort", 0);
                        break;
                    }
                }
            }
            bundle.putString("address", address);
            bundle.putInt("aport", aport);
            bundle.putInt("atype", atype);
            String buildDevice = data.optString("buildDevice", "");

            bundle.putString("buildDevice", buildDevice);
            bundle.putString("deviceId", data.optString("deviceId", ""));
            // userPhoneId falls back to userId when it is missing or empty. Later headers and
            // signatures therefore have a phone id whenever userId is set.
            if (TextUtils.isEmpty(bundle.getString("userPhoneId", ""))) {
                bundle.putString("userPhoneId", bundle.getString("userId"));
            }
            // A non-empty memberId in the reply replaces the shared static value. Otherwise the
            // bundle gets the current value, or the environment default, through getMemId.
            String mem = data.optString("memberId", "");
            Log2.info("IRequest", "autostream memberId = " + mem);
            if (!TextUtils.isEmpty(mem)) {
                setMemberId(mem);
            }
            bundle.putString("memberId", getMemId());
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    public boolean auditCtrl(final Context context, final String applyToken, final String rights, final int auditStatus, final String rightOwner) {
        final String path = context.getString(R.string.api_ctrl_audit);
        return auditCtrl(context, path, applyToken, rights, auditStatus, rightOwner);
    }

    /**
     * Entry point of the streaming start flow. If the current thread is already interrupted,
     * nothing is sent. Otherwise startTime is reset and the three-argument overload runs with
     * retry count 0. Restarts from restartAfterBusy and from getAsyncAutoStreamResult also come
     * through here.
     */
    public void autoStream(final Context context) {
        if (Thread.currentThread().isInterrupted()) {
            Log2.info("IRequest", " =====isInterrupted==== ");
            return;
        }
        startTime = System.currentTimeMillis();
        Log2.info("IRequest", "autoStream start  = " + startTime);
        final String path = context.getString(R.string.api_start);
        autoStream(context, path, 0);
    }

    public boolean batchStorage(Context context, String roomSession, Bundle requestBundle) {
        final String path = context.getString(R.string.api_batchStorage);
        return batchStorage(context, roomSession, path, requestBundle);
    }

    protected Map<String, String> buildHeader(final Bundle requestBundle) {
        return buildHeader(requestBundle, "ACCESS_TOKEN");
    }

    /**
     * The applicationId parameter here receives the full URL prefix returned by getHost, so the
     * request URL is that prefix followed by path. The timeout is fixed at 20 seconds. params
     * starts as an empty map that callers fill before folding it into a query or body.
     */
    protected HttpHelper.HttpRequest buildHttpRequest(final Context context, final String applicationId,
                                                      final String path) {
        HttpHelper.HttpRequest request = new HttpHelper.HttpRequest(applicationId + path, 20 * 1000);
        request.params = new HashMap<String, String>();
        return request;
    }

    /**
     * JSON counterpart of buildParams. Each entry other than sign is URL-encoded and added both to
     * the JSON and to the signed value list; then a millisecond timestamp t and sign are added.
     * Unlike buildParams, the signature takes its fallback secret and user ids from the given
     * bundle, not from requestBundle. If encoding throws, the entry is logged and left out.
     */
    protected JSONObject buildJsonParams(final Map<String, String> params, final String secretKey, Bundle bundle) {
        try {
            List<String> valueList = new ArrayList<String>();
            JSONObject jsonParms = new JSONObject();
            if (params != null && !params.isEmpty()) {
                Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> next = iterator.next();
                    String key = next.getKey();
                    String value = next.getValue();
                    if (value == null) {
                        value = "";
                    }
                    // An incoming sign entry is dropped, because the signature is always
                    // recomputed from the other values below.
                    if (!key.equals("sign")) {
                        try {
                            value = URLEncoder.encode(value, "UTF-8");
                            valueList.add(value);
                            jsonParms.putOpt(key, value);
                        } catch (Exception e) {
                            Log2.error(key, e.toString());
                            e.printStackTrace();
                        }
                    }
                }

            }
            String time = String.valueOf(System.currentTimeMillis());
            jsonParms.putOpt("t", time);
            valueList.add(time);
            String signValue = buildSignValue(valueList, secretKey, bundle);
            if (signValue == null) {
                signValue = "";
            }
            jsonParms.putOpt("sign", signValue);
            return jsonParms;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Builds key=value&... text for a query string or a POST body. Values are URL-encoded as
     * UTF-8, null values become empty strings, and the key sign is dropped; t and sign always come
     * last. Example: {pkg: "a b"} gives pkg=a+b&t=<millis>&sign=<digest>. The key order follows
     * HashMap iteration, which the signature does not depend on because buildSignValue sorts the
     * values.
     */
    protected String buildParams(final Map<String, String> params, final String secretKey
    ) {
        List<String> valueList = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        if (params != null && !params.isEmpty()) {
            Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> next = iterator.next();
                String key = next.getKey();
                String value = next.getValue();
                if (value == null) {
                    value = "";
                }
                if (!key.equals("sign")) {
                    try {
                        value = URLEncoder.encode(value, "UTF-8");
                        valueList.add(value);
                        sb.append(key).append("=").append(value).append("&");
                    } catch (Exception e) {
                        Log2.error(key, e.toString());
                        e.printStackTrace();
                    }
                }
            }
        }
        // The timestamp is one of the signed values, so each call yields a different signature
        // even when the parameters are the same.
        String time = String.valueOf(System.currentTimeMillis());
        sb.append("t").append("=").append(time).append("&");
        valueList.add(time);
        // The signature always takes its user ids, and its secret when callers pass null, from
        // this instance's requestBundle, not from the bundle the request was built from.
        String signValue = buildSignValue(valueList, secretKey, requestBundle);
        if (signValue == null) {
            signValue = "";
        }
        sb.append("sign").append("=").append(signValue);
        return sb.toString();
    }

    /**
     * The signature input holds only the encoded values, no keys. When there are two or more, they
     * are sorted by ParamComparator, then joined with & and followed by &userId&userPhoneId&secret
     * from bundle; a missing id is appended as the text null. The MD5 digest of that text's
     * default-charset bytes becomes a string through StringUtils.offsetBytesToString. Example:
     * values x and <t>, ids u and p and key k give x&<t>&u&p&k, in comparator order, before
     * hashing.
     */
    protected String buildSignValue(final List<String> valueList,
                                    final String secretKey, final Bundle bundle) {
        String sign_secretKey = secretKey;
        // A null or empty secretKey argument, which is what most callers pass, falls back to the
        // bundle's secretKey.
        if (TextUtils.isEmpty(secretKey)) {
            sign_secretKey = bundle.getString("secretKey");
        }
        if (valueList.size() > 1) {
            Collections.sort(valueList, new ParamComparator(this));
        }
        StringBuilder sign = new StringBuilder();
        // valueList always has at least one entry here, because both builders add the timestamp
        // before calling, so get(0) does not fail.
        sign.append(valueList.get(0));
        for (int i = 1; i < valueList.size(); i++) {
            sign.append("&");
            sign.append(valueList.get(i));
        }

        sign.append("&").append(bundle.getString("userId"));

        sign.append("&").append(bundle.getString("userPhoneId"));
        sign.append("&").append(sign_secretKey);
        try {

            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(sign.toString().getBytes());
            byte[] digest = messageDigest.digest();
            return StringUtils.offsetBytesToString(digest);
        } catch (Exception e) {
            Log2.error(IRequest.class.getSimpleName(), e.toString());
            e.printStackTrace();
        }
        // null only comes back when MessageDigest fails; both callers then send an empty sign.
        return null;
    }

    /**
     * Returns the boolean data field of the reply and never throws. A null response, unparsable
     * JSON or a missing data field all give false. HTTP status and the code field are not checked.
     */
    protected boolean checkBoolResult(final HttpHelper.HttpResponse response
    ) {
        try {

            final JSONObject resultRoot = new JSONObject(response.content);
            Log2.info(IRequest.class.getSimpleName(), "========checkBoolResult========="
                    + resultRoot);
            return resultRoot.optBoolean("data", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;


    }

    /**
     * Validates a reply and, on the first failed check, throws AcsPlayerException (unchecked via
     * rethrowUnchecked). The checks run in this order: no response or code -1 is a connect
     * failure; 401 is an invalid token; any other non-200 is a connect error, with a rate-limit
     * text for 503; an empty body fails next. A JSON code other than "1" fails next, "-401"
     * getting its own exception, and then a missing data field. A body that is not JSON throws
     * JSONException instead.
     */
    protected void checkHttpResult(final HttpHelper.HttpResponse response
    ) {
        try {
            if (response == null || -1 == response.responseCode) {

                throw new AcsPlayerException(CloudAppConst.CLOUD_APP_RET_CODE_CONNECT_FAIL,
                        Utils.buildErrorMessage(String.valueOf(CloudAppConst.CLOUD_APP_RET_CODE_CONNECT_FAIL),
                                AppInitializer.getAppContext().getString(R.string.connect_fail)));
            }
            int statusCode = response.responseCode;
            Log2.info(IRequest.class.getSimpleName(), " checkHttpResult statusCode" + "  " + statusCode);


            if (401 == statusCode) {

                throw new AcsPlayerException(CloudAppConst.CLOUD_APP_RET_CODE_INVALID_TOKEN,
                        Utils.buildErrorMessage(String.valueOf(502401),
                                AppInitializer.getAppContext().getString(R.string.invalid_token_401)));
            } else if (200 != statusCode) {
                String statusMessage = "";
                if (503 == statusCode) {
                    statusMessage = AppInitializer.getAppContext().getString(R.string.connect_limiting);
                } else {
                    statusMessage = AppInitializer.getAppContext().getString(R.string.connect_error) + "\n" + AppInitializer.getAppContext().getString(R.string.append_status_code) + statusCode;
                }
                // The HTTP status is passed as the last argument. needRetry treats
                // CLOUD_APP_RET_CODE_CONNECT_ERROR together with a code string containing 503 as
                // retryable, so this value feeds the retry decisions.
                throw new AcsPlayerException(CloudAppConst.CLOUD_APP_RET_CODE_CONNECT_ERROR,
                        Utils.buildErrorMessage(String.valueOf(CloudAppConst.CLOUD_APP_RET_CODE_CONNECT_ERROR),
                                statusMessage), "", String.valueOf(statusCode));
            }

            String responseStr = response.content;

            if (TextUtils.isEmpty(responseStr)) {
                throw new AcsPlayerException(CloudAppConst.CLOUD_APP_RET_CODE_REQUEST_ERROR,
                        AppInitializer.getAppContext().getString(R.string.response_empty_content));
            }
            JSONObject payload = new JSONObject(responseStr);

            // code is compared as text, so both a numeric 1 and the string "1" count as success.
            String code = payload.optString("code");
            boolean success = "1".equals(code);
            Log2.info(IRequest.class.getSimpleName(), "checkHttpResult code = " + code);

            if (!success) {

                if ("-401".equals(code)) {
                    throw new AcsPlayerException(502401,
                            payload.optString("message"), payload.toString(),
                            payload.optString("code"));
                }
                throw new AcsPlayerException(CloudAppConst.CLOUD_APP_RET_CODE_REQUEST_ERROR,
                        Utils.getCnConfigString(payload.optString("code"),
                                payload.optString("message")
                                        + "\n"
                                        + AppInitializer.getAppContext().getString(R.string.append_status_code)
                                        + payload.optString("code"), true), payload.toString(), payload.optString("code"));
            }

            Object data = payload.opt("data");
            // An absent data key fails here, and so does a data value equal to the string "null".
            if (data == null || "null".equals(data)) {
                throw new AcsPlayerException(CloudAppConst.CLOUD_APP_RET_CODE_REQUEST_ERROR,
                        AppInitializer.getAppContext().getString(R.string.response_empty_data), payload.toString());
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Asks whether queueToken is still valid for the package, sending location as well. The answer
     * comes from checkBoolResult, so any failure reads as false instead of throwing.
     */
    public boolean checkQueueToken(final Context context, final String queueToken
    ) {
        HttpHelper.HttpRequest request = getHttpRequest(context,
                context.getString(R.string.api_queue_token_check));
        request.params.put("queueToken", queueToken);
        request.params.put("pkg", requestBundle.getString("pkgName", ""));
        AcsTracer.getInstance().setQueueToken(requestBundle);
        setLocationParams(request);
        request.headers = buildHeader(requestBundle);
        HttpHelper.HttpResponse response = HttpHelper.get(request);
        return checkBoolResult(response);
    }

    public boolean checkSupportDecOptimization(final Context context
    ) {
        final String path = context.getString(R.string.api_device_check_support_dec_optimization);
        return checkSupportDecOptimization(context, path);
    }

    public boolean countermandCtrl(final Context context, final String visitorUid, final String rights) {
        final String path = context.getString(R.string.api_countermand_ctrl);
        return countermandCtrl(context, path, visitorUid, rights);
    }

    /**
     * The five device* methods share one shape. Each sends a GET to the pool host, taking as
     * params every bundle entry except secrets and rtsa* keys and headers from the same bundle.
     * Each runs the full checkHttpResult and returns the raw body unparsed. Errors surface as
     * unchecked AcsPlayerException.
     */
    public String deviceDistribute(final Context context, final Bundle requestBundle
    ) {
        final HttpHelper.HttpRequest request = getPoolHttpRequest(context, context.getString(R.string.api_device_distribute));
        parseBundleRequestParams(requestBundle, request);
        request.headers = buildHeader(requestBundle,
                "ACCESS_TOKEN");
        final HttpHelper.HttpResponse response = HttpHelper.get(request);
        checkHttpResult(response);
        return response.content;
    }

    public String deviceFreeze(final Context context, final Bundle requestBundle
    ) {
        final HttpHelper.HttpRequest request = getPoolHttpRequest(context, context.getString(R.string.api_device_freeze));
        parseBundleRequestParams(requestBundle, request);
        request.headers = buildHeader(requestBundle,
                "ACCESS_TOKEN");
        final HttpHelper.HttpResponse response = HttpHelper.get(request);
        checkHttpResult(response);
        return response.content;
    }

    public String deviceList(final Context context, final Bundle requestBundle
    ) {
        final HttpHelper.HttpRequest request = getPoolHttpRequest(context, context.getString(R.string.api_device_list));
        parseBundleRequestParams(requestBundle, request);
        request.headers = buildHeader(requestBundle,
                "ACCESS_TOKEN");
        final HttpHelper.HttpResponse response = HttpHelper.get(request);
        checkHttpResult(response);
        return response.content;
    }

    public String deviceRecycle(final Context context, final Bundle requestBundle
    ) {
        final HttpHelper.HttpRequest request = getPoolHttpRequest(context, context.getString(R.string.api_device_recycle));
        parseBundleRequestParams(requestBundle, request);
        request.headers = buildHeader(requestBundle,
                "ACCESS_TOKEN");
        final HttpHelper.HttpResponse response = HttpHelper.get(request);
        checkHttpResult(response);
        return response.content;
    }

    public String deviceRenewal(final Context context, final Bundle requestBundle
    ) {
        final HttpHelper.HttpRequest request = getPoolHttpRequest(context, context.getString(R.string.api_device_renewal));
        parseBundleRequestParams(requestBundle, request);
        request.headers = buildHeader(requestBundle,
                "ACCESS_TOKEN");
        final HttpHelper.HttpResponse response = HttpHelper.get(request);
        checkHttpResult(response);
        return response.content;
    }

    /**
     * Loads the default Chinese and English language packs, each either from SharedPreferences or
     * by download. A cached pack is reused only if it is non-empty and its stored download time
     * equals LANGUAGE_PACKAGE_UPDATETIME, which queryConfigInfo writes. Example: before that value
     * exists the version is "" and the stored time defaults to "0", so the pack is downloaded and
     * "" is stored. The next call, with the version still "", uses the cache. A failed download is
     * only logged, and no config is set.
     */
    public void downloadDefaultI18Config(Context context) {
        SharedPreferences playConfigPrefs = Utils.getPlayConfigPrefs();
        //二级多语言zh
        String savedI18nCN = playConfigPrefs.getString("default_i18_cn", "");
        String savedI18nEN = playConfigPrefs.getString("default_i18_en", "");
        String default_i18_cn_download_time = playConfigPrefs.getString("default_i18_cn_download_time", "0");
        String default_i18_en_download_time = playConfigPrefs.getString("default_i18_en_download_time", "0");

        String lang = "default";
        String config_version = Utils.getPlayConfigPrefs().getString("LANGUAGE_PACKAGE_UPDATETIME", "");
        Log2.info(IRequest.class.getSimpleName(), "=======savedI18nCN=======" + savedI18nCN);
        if (!TextUtils.isEmpty(savedI18nCN) && config_version.equals(default_i18_cn_download_time)) {
            Utils.setDefaultCnConfig(savedI18nCN);
        } else {
            // The path comes from formatting the resource with lang "default". getHost with an
            // empty id gives the environment host, with projectId and a slash added when a project
            // is set.
            String request_path = String.format(context.getString(R.string.config_i18n_cn), lang);
            Log2.info(IRequest.class.getSimpleName(), "request_path == " + request_path);
            try {
                savedI18nCN = downloadStringFile(getHost(context, "") + request_path);
                Utils.setDefaultCnConfig(savedI18nCN);
                playConfigPrefs.edit().putString("default_i18_cn", savedI18nCN).commit();
                playConfigPrefs.edit().putString("default_i18_cn_download_time", config_version).commit();
            } catch (Exception e) {
                Log2.info(IRequest.class.getSimpleName(), e.toString());
            }
        }

        Log2.info(IRequest.class.getSimpleName(), "=======savedI18nEN=======" + savedI18nEN);
        if (!TextUtils.isEmpty(savedI18nEN) && config_version.equals(default_i18_en_download_time)) {
            Utils.setDefaultEnConfig(savedI18nEN);
        } else {
            String request_path = String.format(context.getString(R.string.config_i18n_en), lang);
            Log2.info(IRequest.class.getSimpleName(), "request_path == " + request_path);
            try {
                savedI18nEN = downloadStringFile(getHost(context, "") + request_path);
                Utils.setDefaultEnConfig(savedI18nEN);
                playConfigPrefs.edit().putString("default_i18_en", savedI18nEN).commit();
                playConfigPrefs.edit().putString("default_i18_en_download_time", config_version).commit();

            } catch (Exception e) {
                Log2.info(IRequest.class.getSimpleName(), e.toString());
            }
        }

    }

    /**
     * Same cache-or-download rule as downloadDefaultI18Config, but the preference keys are
     * prefixed with lang and the results go to the member configs. For example, lang "fr" uses
     * fr_i18_cn and fr_i18_cn_download_time. Both packs compare against the single
     * LANGUAGE_PACKAGE_UPDATETIME value, so a new version forces both to download again.
     */
    public void downloadI18Config(Context context, String lang) {
        SharedPreferences playConfigPrefs = Utils.getPlayConfigPrefs();
        //二级多语言zh
        String savedI18nCN = playConfigPrefs.getString(String.format("%s_i18_cn", lang), "");


        //缓存版本号
        String default_i18_cn_download_time = String.format("%s_i18_cn_download_time", lang);
        String cnCacheVersion = playConfigPrefs.getString(default_i18_cn_download_time, "0");
        //最新版本号
        String config_version = Utils.getPlayConfigPrefs().getString("LANGUAGE_PACKAGE_UPDATETIME", "");
        Log2.info(IRequest.class.getSimpleName(), "=======savedI18nCN=======" + savedI18nCN);
        if (!TextUtils.isEmpty(savedI18nCN) && config_version.equals(cnCacheVersion)) {
            Utils.setMemberCnConfig(savedI18nCN);
        } else {
            //调用接口来下载
            String request_path = String.format(context.getString(R.string.config_i18n_cn), lang);
            Log2.info(IRequest.class.getSimpleName(), "request_path == " + request_path);
            try {
                savedI18nCN = downloadStringFile(getHost(context, "") + request_path);
                Utils.setMemberCnConfig(savedI18nCN);
                playConfigPrefs.edit().putString(String.format("%s_i18_cn", lang), savedI18nCN).commit();
                playConfigPrefs.edit().putString(default_i18_cn_download_time, config_version).commit();

            } catch (Exception e) {
                Log2.info(IRequest.class.getSimpleName(), e.toString());
            }
        }

        //二级多语言en
        String savedI18nEN = playConfigPrefs.getString(String.format("%s_i18_en", lang), "");

        //缓存版本号
        String default_i18_en_download_time = String.format("%s_i18_en_download_time", lang);
        String enCacheVersion = playConfigPrefs.getString(default_i18_en_download_time, "0");

        Log2.info(IRequest.class.getSimpleName(), "=======savedI18nEN=======" + savedI18nEN);
        if (!TextUtils.isEmpty(savedI18nEN) && config_version.equals(enCacheVersion)) {
            Utils.setMemberEnConfig(savedI18nEN);
        } else {
            String request_path = String.format(context.getString(R.string.config_i18n_en), lang);
            Log2.info(IRequest.class.getSimpleName(), "request_path == " + request_path);
            try {
                // Only a download that succeeds replaces savedI18nEN and the cache. When it
                // throws, the stored pack and its version stay as they were, so the next call
                // tries again.
                String languageContent = downloadStringFile(getHost(context, "") + request_path);
                Utils.setMemberEnConfig(languageContent);
                savedI18nEN = languageContent;
                playConfigPrefs.edit().putString(String.format("%s_i18_en", lang), savedI18nEN).commit();
                playConfigPrefs.edit().putString(default_i18_en_download_time, config_version).commit();

            } catch (Exception e) {
                Log2.info(IRequest.class.getSimpleName(), e.toString());
            }


        }

    }

    protected boolean downloadProfile(final Context context, final String roomSession
    ) {
        final String path = context.getString(R.string.api_get_profile);
        return downloadProfile(context, roomSession, path);
    }

    protected void getAsyncAutoStreamResult(final Context context, final Bundle requestBundle, final String taskId,
                                            final int retryCount) {
        final String path = context.getString(R.string.api_device_get_asyn_autostream);
        getAsyncAutoStreamResult(context, requestBundle, taskId, path, retryCount);
    }

    public void getAuthToken(final Context context) {
        getAuthToken(context, requestBundle);
    }

    public boolean getBackupSate(final Context context, final String roomSession, final Bundle requestBundle
    ) {
        final String path = context.getString(R.string.api_state_query);
        return getBackupSate(context, roomSession, requestBundle, path, 0);
    }

    /**
     * Returns the live field, not a copy; writing through it changes this request's state.
     */
    public Bundle getBundle() {
        return requestBundle;
    }

    public String getDownloadUrl(Context context, Bundle requestBundle) {
        final String path = context.getString(R.string.api_download_backup_files);
        return getDownloadUrl(context, path, requestBundle);
    }

    /**
     * Picks the base host. With newApiEnabled the request always goes through getPoolHttpRequest,
     * which then always takes its pool branch. Otherwise it uses the environment's default
     * application id.
     */
    protected HttpHelper.HttpRequest getHttpRequest(final Context context, final String path) {
        if (PlayerFlags.newApiEnabled) {
            return getPoolHttpRequest(context, path);
        }
        return buildHttpRequest(context, getHost(context), path);
    }

    /**
     * Fills the shared memberId with the environment default when it is empty and returns it. Each
     * branch assigns a value, so the result is never null; a null env falls into the "159" branch.
     */
    public String getMemId() {
        try {
            if (TextUtils.isEmpty(memberId)) {
                if (env == CloudAppEnv.LOCAL) {
                    memberId = "415";
                } else if (env == CloudAppEnv.PRO) {
                    memberId = "415";
                } else {
                    memberId = "159";
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("IRequest", "getMemId " + memberId);
        return memberId;
    }

    public String getObsTmpUrl(final Context context, String pkg) {
        final String path = context.getString(R.string.api_get_osb_tmp_url);
        return getObsTmpUrl(context, path, pkg, 0);
    }

    /**
     * Looks up a string resource named access_app_pool_ followed by the environment value. A
     * missing resource (id 0) falls back to the PRO_CLUSTER pool id.
     */
    protected String getPoolApplicationId(final Context context) {

        /** 此处为pool接口域名链接 **/
        if (env == null) {
            env = CloudAppEnv.PRO_CLUSTER;
        }
        int aDefault = Utils.getStringResId(context, "access_app_pool_" + env.getValue());

        String application_Id = context.getString(aDefault == 0 ? R.string.access_app_pool_pro_cluster : aDefault);

        Log2.info(IRequest.class.getSimpleName(),
                String.format("getApplicationId env is %s , application id  is %s",
                        env.toString(), application_Id));
        return application_Id;
    }

    /**
     * Uses the pool application id when poolAppEnabled or newApiEnabled is set, and the
     * environment's default id otherwise. Both go through getHost, so domain selection and
     * projectId still apply.
     */
    protected HttpHelper.HttpRequest getPoolHttpRequest(final Context context, final String path) {
        if (PlayerFlags.poolAppEnabled || PlayerFlags.newApiEnabled) {
            return buildHttpRequest(context, getHost(context, getPoolApplicationId(context)), path);
        } else {
            return buildHttpRequest(context, getHost(context), path);
        }
    }

    public String getProfileLastCodec(final Context context, final String roomSession
    ) {
        final String path = context.getString(R.string.api_last_profile_codec);
        return getProfileLastCodec(context, roomSession, path);
    }

    /**
     * Asks for the current queue state without joining; an empty pkgName throws INVALID_PARAMS
     * before any request is sent. handleQueueResult then updates QueueController, with isJoinApi
     * false. The headers come from this.requestBundle, not from the argument.
     */
    public void getQueue(final Context context, final Bundle requestBundle
    ) {
        try {
            String pkgName = requestBundle.getString("pkgName", "");
            if (TextUtils.isEmpty(pkgName)) {
                throw new AcsPlayerException(CloudAppConst.CLOUD_APP_RET_CODE_INVALID_PARAMS, context.getString(R.string.empty_pkg_name));
            }

            HttpHelper.HttpRequest request = getHttpRequest(context,
                    context.getString(R.string.api_queue_get));
            request.params.put("pkg", pkgName);
            setLocationParams(request);
            setPublicParams(request);
            request.headers = buildHeader(this.requestBundle);
            HttpHelper.HttpResponse response = HttpHelper.get(request);
            handleQueueResult(context, response, false);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Fetches the queue list and calls joinQueue only when the result array is missing or empty; a
     * non-empty list leaves everything as it is. The list is read from result at the root, not
     * from data, and the request carries headers only.
     */
    public void getQueueList(final Context context, Bundle bundle) {
        try {
            String pkgName = bundle.getString("pkgName", "");
            if (TextUtils.isEmpty(pkgName)) {
                throw new AcsPlayerException(CloudAppConst.CLOUD_APP_RET_CODE_INVALID_PARAMS, context.getString(R.string.empty_pkg_name));
            }
            HttpHelper.HttpRequest request = getHttpRequest(context,
                    context.getString(R.string.api_queue_list_get));
            request.headers = buildHeader(requestBundle);
            HttpHelper.HttpResponse response = HttpHelper.get(request);
            checkHttpResult(response);
            JSONObject jsnObject = new JSONObject(response.content);
            JSONArray array = jsnObject.optJSONArray("result");
            if (array == null || array.length() == 0) {
                joinQueue(context, bundle);
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Posts to the host built from the SC application id and returns the data boolean. Only HTTP
     * 200 is required; anything else throws AcsPlayerException with the status and the body.
     * checkHttpResult's code and data checks are not applied, and JSON errors propagate instead of
     * returning false.
     */
    protected boolean getRTSASwitch(final Context context
    ) {
        try {
            final HttpHelper.HttpRequest request = buildHttpRequest(context, getHost(context, getSCApplicationId(context)), context.getString(R.string.api_get_switch));
            Log2.info(IRequest.class.getSimpleName(),
                    "=======checkSupportDecOptimization=======" + request.params.toString());
            setLocationParams(request);
            setPublicParams(request);
            request.headers = buildHeader(requestBundle);
            if (PlayerFlags.newApiEnabled) {
                request.body = buildParams(request.params, null).getBytes();
            } else {
                request.body = HttpHelper.buildQuery(request.params, null).getBytes();
            }
            request.params = null;
            HttpHelper.HttpResponse response = HttpHelper.post(request);

            try {
                if (response.responseCode != 200) {
                    throw new AcsPlayerException(response.responseCode, response.content);
                }
                JSONObject resultRoot = new JSONObject(response.content);

                Log2.info(IRequest.class.getSimpleName(), "========checkBoolResult=========" + resultRoot);
                return resultRoot.optBoolean("data", false);

            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Same lookup scheme as getPoolApplicationId, with the prefix access_app_sc_ and the fallback
     * access_app_sc.
     */
    protected String getSCApplicationId(final Context context) {
        if (env == null) {
            env = CloudAppEnv.PRO_CLUSTER;
        }

        int aDefault = Utils.getStringResId(context, "access_app_sc_" + env.getValue());
        String application_Id = context.getString(aDefault == 0 ? R.string.access_app_sc : aDefault);
        Log2.info(IRequest.class.getSimpleName(),
                String.format("getSCApplicationId env is %s , application id  is %s",
                        env.toString(), application_Id));
        return application_Id;
    }

    /**
     * Looks up the user's cloud phone address and caches the external address, port and device id
     * through SpUtils. In auth-token mode the caller's bundle is copied into requestBundle, a
     * fresh token is fetched there, and the result is copied back; a failure there is only
     * printed. Otherwise only userId and userPhoneId are copied, because buildParams signs with
     * requestBundle's ids. The raw body is returned even when checkHttpResult fails.
     */
    public String getUserPhoneIP(final Context context, final Bundle requestBundle
    ) {
        if (Utils.isUseAuthToken(requestBundle)) {
            try {
                //替换为服务端的
                requestBundle.putString("originalAccessToken", requestBundle.getString("accessToken"));
                if (requestBundle != null) {
                    this.requestBundle.clear();
                    this.requestBundle.putAll(requestBundle);
                }
                getAuthToken(context);
                requestBundle.clear();
                requestBundle.putAll(this.requestBundle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (this.requestBundle != null) {
                String userId = requestBundle.getString("userId", "");
                if (!TextUtils.isEmpty(userId)) {
                    this.requestBundle.putString("userId", userId);
                }
                String userPhoneId = requestBundle.getString("userPhoneId");
                if (!TextUtils.isEmpty(userPhoneId)) {
                    this.requestBundle.putString("userPhoneId", userPhoneId);
                }
            }
        }
        final HttpHelper.HttpRequest request = getHttpRequest(context, context.getString(R.string.api_get_user_phone_ip));
        String userPhoneId = requestBundle.getString("userPhoneId");
        request.params.put("userPhoneId", userPhoneId);
        String secretKey = requestBundle.getString("secretKey");
        // This endpoint takes signed parameters in the query string, signed with the caller's
        // secretKey. The URL is therefore built here and sent as a new GET with a 5-second
        // timeout, without a body.
        String requestUrl = request.url + "?" + buildParams(request.params, secretKey);
        HttpHelper.HttpRequest httpRequest = new HttpHelper.HttpRequest(requestUrl, 5 * 1000);
        httpRequest.headers = buildHeader(requestBundle,
                "ACCESS_TOKEN");
        HttpHelper.HttpResponse response = HttpHelper.get(httpRequest);
        try {
            checkHttpResult(response);
            JSONObject jsonObject = new JSONObject(response.content);
            JSONObject data = jsonObject.optJSONObject("data");
            if (data != null) {
                JSONObject external = data.optJSONObject("external");
                if (external != null) {
                    String address = external.optString("address");
                    int aport = external.optInt("aport");
                    String key = address + "_" + aport;
                    SpUtils.addUserPhoneInfo(userPhoneId, external.optString("address"), external.optInt("aport"), data.optString("deviceId"));

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return response.content;
    }

    public boolean grantCtrl(final Context context, final String visitorUid, final String rights
    ) {
        final String path = context.getString(R.string.api_grant_ctrl);
        return grantCtrl(context, path, visitorUid, rights);
    }

    /**
     * Applies a join or get-queue reply. A queueIndex missing from data reads as -1 and throws.
     * The queue token and optimalType go into requestBundle, and the token and index into
     * QueueController. An index above 0 means the client is still waiting, so QueueController
     * polls. Any other value, 0 included, leads to sendQueueTurn with isJoinApi.
     */
    protected void handleQueueResult(final Context context, final HttpHelper.HttpResponse response,
                                     final boolean isJoinApi
    ) {
        try {
            checkHttpResult(response);

            JSONObject resultRoot = new JSONObject(response.content);
            JSONObject data = resultRoot.optJSONObject("data");
            String optimalType = data.optString("optimalType");
            int queueIndex = -1;
            try {
                queueIndex = data.optInt("queueIndex", -1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (-1 == queueIndex) {
                throw new AcsPlayerException(CloudAppConst.CLOUD_APP_RET_CODE_REQUEST_ERROR,
                        context.getString(R.string.queue_exception));
            }
            requestBundle.putString("optimalType", optimalType);
            String queueToken = data.optString("queueToken");
            QueueController.getInstance().setQueueToken(queueToken);
            QueueController.getInstance().setQueueIndex(queueIndex);
            requestBundle.putString("queueToken", queueToken);
            AcsTracer.getInstance().setQueueToken(requestBundle);
            if (queueIndex > 0) {
                QueueController.getInstance().pollQueue();
            } else {
                QueueController.getInstance().sendQueueTurn(requestBundle, isJoinApi);
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    public String installApk(Context context, String taskId) {
        final String path = context.getString(R.string.api_install_apk);
        return installApk(context, path, taskId);
    }

    public void join(final Context context) {
        join(context, context.getString(R.string.api_join));
    }

    /**
     * Joins the queue for pkgName; an empty name throws INVALID_PARAMS. The join is recorded with
     * AcsTracer before that check, so a rejected call is still counted. Location, weightScore and
     * bizType are sent, with headers from this.requestBundle.
     */
    public void joinQueue(final Context context, final Bundle requestBundle
    ) {
        try {
            AcsTracer.getInstance().recordJoinQueue();
            String pkgName = requestBundle.getString("pkgName", "");

            if (TextUtils.isEmpty(pkgName)) {
                throw new AcsPlayerException(CloudAppConst.CLOUD_APP_RET_CODE_INVALID_PARAMS, context.getString(R.string.empty_pkg_name));
            }

            HttpHelper.HttpRequest request = getHttpRequest(context,
                    context.getString(R.string.api_join_queue));
            request.params.put("pkg", pkgName);
            setLocationParams(request);
            setPublicParams(request);
            request.headers = buildHeader(this.requestBundle);
            HttpHelper.HttpResponse response = HttpHelper.get(request);

            handleQueueResult(context, response, true);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    public boolean kickAllUsers(final Context context
    ) {
        final String path = context.getString(R.string.api_kick_all_users);
        return kickAllUsers(context, path);
    }

    public boolean kickUser(final Context context, final String visitorUid
    ) {
        final String path = context.getString(R.string.api_kick_user);
        return kickUser(context, path, visitorUid);
    }

    /**
     * True when the code text contains 10023 or 10008, or when the numeric code is
     * CLOUD_APP_RET_CODE_CONNECT_ERROR and the text contains 503. Matching is by substring, so a
     * longer code such as 110008 also matches.
     */
    protected boolean needRetry(String codeStr, int realCode) {
        return codeStr.contains(String.valueOf(10023)) || codeStr.contains(String.valueOf(10008)) || (CloudAppConst.CLOUD_APP_RET_CODE_CONNECT_ERROR == realCode && codeStr.contains(String.valueOf(503)));
    }

    public String notifyScreenshot(Context context, Bundle args) {
        final String path = context.getString(R.string.api_screenshot);
        return notifyScreenshot(context, args, path);
    }


    protected boolean openStreaming(final Context context, final String roomSession, final String config
    ) {
        final String path = context.getString(R.string.api_open_streaming);
        return openStreaming(context, roomSession, config, path, 0);
    }


    /**
     * Copies every bundle entry into params as text through String.valueOf, so null becomes "null"
     * and a boolean becomes "true" or "false". secretKey, ACCESS_TOKEN, accessToken and any key
     * starting with rtsa are never copied. A param already present under the same key is
     * overwritten.
     */
    protected void parseBundleRequestParams(final Bundle requestBundle,
                                            final HttpHelper.HttpRequest request) {
        for (String key : requestBundle.keySet()) {
            if ("secretKey".equals(key) || "ACCESS_TOKEN".equals(key) ||
                    "accessToken".equals(key) || key.startsWith("rtsa")) {
                continue;
            }
            Object object = requestBundle.get(key);
            String value = String.valueOf(object);
            request.params.put(key, value);
        }
    }


    /**
     * Splits a comma-separated config into a list without trimming. For example, "500,800,1200"
     * gives [500, 800, 1200], while "500, 800" gives the entry " 800", which Integer.parseInt
     * rejects in the callers.
     */
    protected List<String> parseConfigValue(final String config1Value) {
        String[] configs = config1Value.split(",");
        if (configs != null && configs.length > 0) {
            List<String> retList = new LinkedList<String>();
            for (String key : configs) {
                retList.add(key);
            }
            return retList;
        }
        return null;
    }

    /**
     * Finishes a successful start reply, whether it came directly or from the async task. It then
     * runs openStreaming, the decoder setting, the HEVC decision and the profile download.
     * assembleStreamBundle fills the bundle, and the member id, OBS URL and phone info are
     * published last. Each step needs the roomSession taken from data.
     */
    protected void parseStreamingResult(final Context context, final int retryCount,
                                        final JSONObject resultRoot, final JSONObject data) {
        try {

            String jobStatus = data.optString("jobStatus", "");
            int reconnectionFlag = 0;
            String roomSession = data.optString("roomSession");
            reconnectionFlag = data.optInt("reconnectionFlag", 0);
            Log2.info(IRequest.class.getSimpleName(), "===== autoStream reconnectionFlag===="
                    + reconnectionFlag);
            Log2.info(IRequest.class.getSimpleName(), "===== autoStream resultRoot = " + resultRoot);
            // Any jobStatus other than "0", a missing one included, first polls getBackupSate
            // until it returns true or the thread is interrupted, with 100 ms between calls. Each
            // of those calls passes retryCount 0, so the first configured REQUEST_RATE_ISOK delay
            // applies before every poll.
            if (!"0".equals(jobStatus)) {
                while (true) {
                    if (getBackupSate(context, roomSession, requestBundle)) {
                        break;
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        Log2.info(IRequest.class.getSimpleName(), " =====isInterrupted===== ");
                        break;
                    }
                    Thread.sleep(100L);
                }
            }

            // openStreaming returns false only after its 10008 case has already restarted
            // autoStream, so the rest of this run is skipped.
            if (!openStreaming(context, roomSession, requestBundle.getString("config"))) {
                return;
            }
            Log2.info(IRequest.class.getSimpleName(), "===== openStreaming reconnectionFlag===="
                    + reconnectionFlag);


            boolean supportDecOptimization = checkSupportDecOptimization(context);
            Log2.info(IRequest.class.getSimpleName(), "supportDecOptimization == " + supportDecOptimization);
            // The decoder flag is set before the codec decision; a failed check reads as false and
            // sets 0.
            AcsConfigEx.setVdecOptimize(supportDecOptimization ? 1 : 0);

            final String codecId = getProfileLastCodec(context, roomSession);
            Log2.info(IRequest.class.getSimpleName(), "====codecId====" + codecId);
            // The device's own HEVC support is only the default. A non-empty codec id other than
            // the text null decides instead, and only the value "32" selects HEVC.
            boolean useHEVC = Utils.supportHevcDecode();
            if (!TextUtils.isEmpty(codecId) && !"null".equals(codecId)) {
                useHEVC = String.valueOf(32).equals(codecId);
            }
            Log2.info(IRequest.class.getSimpleName(), "useHevc == " + useHEVC);
            requestBundle.putBoolean("useHEVC", useHEVC);
            downloadProfile(context, roomSession);

            // assembleStreamBundle checks the root code again and writes memberId from getMemId.
            // The next two lines overwrite that with the raw data value, which is an empty string
            // when the reply has no memberId.
            assembleStreamBundle(requestBundle, resultRoot);
            String newMemberId = data.optString("memberId");
            requestBundle.putString("memberId", newMemberId);

            String host = getHost(context);
            String obsInfoPath = context.getResources().getString(R.string.api_obs_upload);
            // obsInfoUrl is built from getHost(context), the environment's default application
            // host, never from the pool host.
            requestBundle.putString("obsInfoUrl", host + obsInfoPath);

            long endTime = System.currentTimeMillis();
            PlayerLauncher.getInstance().updateMemberId(newMemberId);
            Log2.info(IRequest.class.getSimpleName(),
                    String.format("autoStream end  %s , retry  count %s , cost %s ", endTime, retryCount,
                            (endTime - startTime)));
            JSONObject external = data.optJSONObject("external");
            if (external != null) {
                Log2.info(IRequest.class.getSimpleName(), "openStreaming addUserPhoneInfo " + external.toString() + ", " + data.optString("deviceId"));
                // The external address, port and device id are stored per userPhoneId in SpUtils,
                // in the same record getUserPhoneIP writes.
                SpUtils.addUserPhoneInfo(requestBundle.getString("userPhoneId"), external.optString("address"), external.optInt("aport"), data.optString("deviceId"));

            }
            AcsTracer.getInstance().setAutoStreamInfo(requestBundle);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    protected void printRequest(HttpHelper.HttpRequest request) {
        // header values carry the access token, so only the header names are logged
        String headers = request.headers == null ? "null" : request.headers.keySet().toString();
        String params = request.params == null ? "null" : request.params.toString();
        Log2.info(IRequest.class.getSimpleName(), String.format(" url is %s , header is %s ,  params is %s ", request.url, headers, params));

    }

    /**
     * Replaces this request's state with a copy of the bundle's entries. This instance is recorded
     * as lastFilled even when it is given its own bundle. A missing userId is only logged. The
     * secret key goes to Utils only when the contents are actually copied, and the log masks it.
     */
    public void putBundle(final Bundle bundle) {
        if (!bundle.containsKey("userId")) {
            Log2.error(IRequest.class.getSimpleName(), "  not has userId ");
        }
        lastFilled = this;
        if (bundle != requestBundle) {
            requestBundle.clear();
            requestBundle.putAll(bundle);

            String secretKey = requestBundle.getString("secretKey");
            Log2.info(IRequest.class.getSimpleName(), String.format(" bundle is %s , secretKey is %s ", bundle.keySet(),
                    TextUtils.isEmpty(secretKey) ? "empty" : "***"));
            Utils.setSecretKey(secretKey);
        }
    }

    /**
     * Implemented by subclasses; nothing in this class calls it.
     */
    public abstract void recycle();

    /**
     * Fetches server-side tuning values for the current member id and stores three of them in the
     * play-config prefs. REQUEST_RATE_ISOK holds the delays for getBackupSate and
     * REQUEST_RATE_GET_JOB_RESULT those for getAsyncAutoStreamResult. LANGUAGE_PACKAGE_UPDATETIME
     * is the cache version for the i18n loaders. Empty values are not stored, so an older value
     * survives, and other codes are ignored.
     */
    public void queryConfigInfo(Context context, Bundle args) {
        if (env == null) {
            env = CloudAppEnv.PRO_CLUSTER;
        }
        String envStr = env.getValue();
        if (TextUtils.isEmpty(memberId)) {
            if (env == CloudAppEnv.LOCAL || env == CloudAppEnv.PRO) {
                memberId = "415";
            } else {
                memberId = "159";
            }
        }
        // The defaults match getMemId; the resolved id is also handed to BehaviorTracer before the
        // request is sent.
        BehaviorTracer.getInstance().setMemberId(memberId);
        Log2.info(IRequest.class.getSimpleName(), "queryConfigInfo Env " + envStr + ", mMemberId = " + memberId);
        // The host comes from access_url_<env>, falling back to access_url_extra_service_sqc when
        // that resource is missing or empty. This path does not use getHost, so DomainUtils and
        // projectId play no part here.
        int identifier = Utils.getStringResId(context, "access_url_" + envStr);

        String res = identifier == 0 ? "" : context.getResources().getString(identifier);
        if (TextUtils.isEmpty(res)) {
            res = context.getResources().getString(R.string.access_url_extra_service_sqc);
        }
        final HttpHelper.HttpRequest request = buildHttpRequest(context, res + context.getResources().getString(R.string.access_app_sc),
                context.getString(R.string.api_query_config_info));
        // The URL built from the resources is a format pattern, and String.format places the
        // member id into it.
        String requestUrl = String.format(request.url, memberId);
        HttpHelper.HttpRequest infoHttpRequest = new HttpHelper.HttpRequest(requestUrl, 5 * 1000);
        HttpHelper.HttpResponse response = HttpHelper.get(infoHttpRequest);
        Object data = null;
        try {
            checkHttpResult(response);
            data = new JSONObject(response.content).opt("data");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the member query yields no data, or fails (failures are only printed), a second query
        // runs with member id "0". If that also fails, nothing is stored and the previous prefs
        // remain.
        if (data == null) {
            try {
                Log2.info(IRequest.class.getSimpleName(), " MemberId data is null , query default info , mMemberId is " + memberId);
                String defId = "0";
                requestUrl = String.format(request.url, defId);
                HttpHelper.HttpRequest defHttpRequest = new HttpHelper.HttpRequest(requestUrl, 5 * 1000);
                response = HttpHelper.get(defHttpRequest);
                checkHttpResult(response);
                data = new JSONObject(response.content).opt("data");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log2.info(IRequest.class.getSimpleName(), " data is " + data);
        // Only an array of {code, value} items is processed. An object or any other data shape
        // stores nothing.
        if (data != null && data instanceof JSONArray) {
            JSONArray array = (JSONArray) data;
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject item = array.optJSONObject(i);
                String code = item.optString("code");
                String value = item.optString("value");
                if ("REQUEST_RATE_ISOK".equals(code)) {
                    if (!TextUtils.isEmpty(value)) {
                        Utils.getPlayConfigPrefs().edit().putString("REQUEST_RATE_ISOK", value).commit();
                    }
                } else if ("REQUEST_RATE_GET_JOB_RESULT".equals(code)) {
                    if (!TextUtils.isEmpty(value)) {
                        Utils.getPlayConfigPrefs().edit().putString("REQUEST_RATE_GET_JOB_RESULT", value).commit();
                    }
                } else if ("LANGUAGE_PACKAGE_UPDATETIME".equals(code)) {
                    if (!TextUtils.isEmpty(value)) {
                        Utils.getPlayConfigPrefs().edit().putString("LANGUAGE_PACKAGE_UPDATETIME", value).commit();
                    }
                } else {
                    Log2.info(IRequest.class.getSimpleName(), " do nothing ");
                }
            }
        }
    }

    /**
     * Sends the quit request for pkgName and ignores the reply, then resets QueueController's
     * index to 0. An empty pkgName returns early and leaves QueueController untouched.
     */
    public void quitQueue(Context context, Bundle args) {
        String pkgName = args.getString("pkgName", "");
        if (TextUtils.isEmpty(pkgName)) {
            Log2.info(IRequest.class.getSimpleName(), "package name is null");
            return;
        }
        HttpHelper.HttpRequest request = getHttpRequest(context,
                context.getString(R.string.api_queue_quit));
        request.params.put("pkg", pkgName);
        setLocationParams(request);
        setPublicParams(request);
        request.headers = buildHeader(requestBundle);
        HttpHelper.get(request);
        QueueController.getInstance().setQueueIndex(0);
    }

    public String reboot(Context context) {
        final String path = context.getString(R.string.api_reboot);
        return reboot(context, path);
    }


    public boolean recordNewCodec(Context context) {
        final String path = context.getString(R.string.api_record_codec);
        return recordNewCodec(context, path);
    }

    /**
     * Records the refusal in AcsTracer before anything else, then sends the refuse request for
     * pkgName and ignores the reply. An empty pkgName returns after the record is made, without a
     * request.
     */
    public void refuseQueue(Context context, Bundle requestBundle) {
        AcsTracer.getInstance().recordRefusedTurn();

        String pkgName = requestBundle.getString("pkgName", "");

        if (TextUtils.isEmpty(pkgName)) {
            Log2.info(IRequest.class.getSimpleName(), "package name is null");
            return;
        }

        HttpHelper.HttpRequest request = getHttpRequest(context,
                context.getString(R.string.api_queue_refuse));
        request.params.put("pkg", pkgName);
        setLocationParams(request);
        setPublicParams(request);
        request.headers = buildHeader(this.requestBundle);
        HttpHelper.get(request);
    }

    /**
     * Removes keys that a session writes into the bundle, together with launch options.
     * assembleStreamBundle writes address, aport, atype, token, roomSession, memberId, buildDevice
     * and deviceId. parseStreamingResult writes useHEVC and obsInfoUrl, and the queue and auth
     * steps write queueToken and originalAccessToken. userId, userPhoneId, accessToken, secretKey,
     * pkgName, position and maxTrialTime are kept.
     */
    protected void removeExcessKeys(Bundle bundle) {
        bundle.remove("address");
        bundle.remove("aport");
        bundle.remove("deviceId");
        bundle.remove("customize");
        bundle.remove("token");
        bundle.remove("useQueue");
        bundle.remove("pkgs");
        bundle.remove("useHEVC");
        bundle.remove("atype");
        bundle.remove("roomSession");
        bundle.remove("memberId");
        bundle.remove("buildDevice");
        bundle.remove("method");
        bundle.remove("fastLaunch");
        bundle.remove("queueToken");
        bundle.remove("show_menu");
        bundle.remove("workmode");
        bundle.remove("userPriority");
        bundle.remove("clientGroupCode");
        bundle.remove("assign_device");
        bundle.remove("originalAccessToken");
        bundle.remove("screenshot_callback_url");
        bundle.remove("obsInfoUrl");
    }

    public boolean renewalToken(Context context) {
        return renewalToken(context, requestBundle);
    }

    /**
     * Runs the whole autoStream flow again from this instance's state with retry count 0, which
     * also resets startTime.
     */
    protected void restartAfterBusy(final Context context, final Bundle requestBundle
    ) {
        autoStream(context);
    }

    public String setAFKTime(final Context context, final Bundle requestBundle
    ) {
        final String path = context.getString(R.string.api_device_set_afk_time);
        return setAFKTime(context, requestBundle, path);
    }

    protected void setBizType(final HttpHelper.HttpRequest request
    ) {
        // bizType defaults to 21 when the bundle holds no int under that key; a value stored as
        // another type also reads as 21.
        request.params.put("bizType", String.valueOf(requestBundle.getInt("bizType", 21)));
    }


    public void setMemberId(String memberId) {
        IRequest.memberId = memberId;
    }

    /**
     * Adds position as "longitude,latitude" with two decimals, e.g. 12.34,56.78. A position
     * already in requestBundle is reused. Otherwise the first provider with a last known fix
     * supplies it, and the value is cached in requestBundle for later requests. With no fix, or
     * when the lookup throws (for example a SecurityException without location permission), no
     * position is sent.
     */
    protected void setLocationParams(HttpHelper.HttpRequest request) {
        final String location = requestBundle.getString("position");
        if (TextUtils.isEmpty(location)) {
            try {
                LocationManager tm = SdkHelper.getLocationManager();
                List<String> providers = tm.getAllProviders();
                for (String provider : providers) {
                    Location mLocation = tm.getLastKnownLocation(provider);
                    if (mLocation != null) {
                        final String mp_location = String.format("%.2f,%.2f", mLocation.getLongitude(), mLocation.getLatitude());
                        requestBundle.putString("position", mp_location);
                        request.params.put("position", mp_location);
                        break;
                    }
                }
            } catch (Exception e) {
                Log2.info(IRequest.class.getSimpleName(), e.toString());
            }
        } else {
            request.params.put("position", location);
        }

    }

    protected void setPublicParams(final HttpHelper.HttpRequest request
    ) {

        // weightScore comes from userPriority and defaults to 0.
        request.params.put("weightScore", String.valueOf(requestBundle.getInt("userPriority", 0)));
        setBizType(request);
    }

    /**
     * Starts a session from requestBundle, which putBundle is expected to have filled. It pushes
     * the secret key, starts tracing, resets stream tracing and, when Utils reports token mode,
     * fetches an auth token. useQueue defaults to true. Without a queue the queue token is blanked
     * and autoStream runs directly. With a queue, a missing token means joinQueue, and an existing
     * token is handed to QueueController to check.
     */
    public void start(final Context context) {
        String secretKey = requestBundle.getString("secretKey");
        Utils.setSecretKey(secretKey);
        AcsTracer.getInstance().startTrace(requestBundle);
        StreamTracer.getInstance().resetState();
        String queueToken = requestBundle.getString("queueToken");
        Log2.info(IRequest.class.getSimpleName(), "queueToken == " + queueToken);
        boolean use_queue = requestBundle.getBoolean("useQueue", true);
        if (Utils.isUseAuthToken(requestBundle)) {
            getAuthToken(context);
        }
        if (!use_queue) {
            requestBundle.putString("queueToken", "");
            autoStream(context);
        } else {
            if (TextUtils.isEmpty(queueToken)) {
                joinQueue(context, requestBundle);
            } else {
                QueueController.getInstance().postCheckQueueToken(requestBundle);
            }
        }

    }

    /**
     * Each upload URL is trace_url plus an API pattern formatted with the channel and today's date
     * as yyyy-MM-dd, in the default time zone, then normalised by UrlUtils. postJsonUnSign sends
     * it, so no signature or auth header is added.
     */
    public void uploadProfileTrace(Context context, JSONObject jsonObject) {
        final String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String urlApi = String.format(context.getString(R.string.api_profile_trace_upload), CloudAppClient.getChannel(), date);
        String urlPath = context.getString(R.string.trace_url) + urlApi;
        urlPath = UrlUtils.normalizeUrl(urlPath);
        postJsonUnSign(jsonObject, urlPath);
    }

    public void uploadStatusTrace(Context context, String apiPath, JSONObject jsonObject) {
        final String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The caller's pattern must accept the channel and the date as its two format arguments,
        // in that order.
        String urlApi = String.format(apiPath, CloudAppClient.getChannel(), date);
        String urlPath = context.getString(R.string.trace_url) + urlApi;
        urlPath = UrlUtils.normalizeUrl(urlPath);
        postJsonUnSign(jsonObject, urlPath);
    }

    public void uploadTrace(Context context, JSONObject jsonObject) {
        final String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String urlApi = String.format(context.getString(R.string.api_trace_upload), CloudAppClient.getChannel(), date);
        String urlPath = context.getString(R.string.trace_url) + urlApi;
        urlPath = UrlUtils.normalizeUrl(urlPath);
        postJsonUnSign(jsonObject, urlPath);
    }

    public void uploadTraceBehaviorInfo(Context context, JSONObject jsonObject) {
        final String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String urlApi = String.format(context.getString(R.string.api_trace_behavior_info), CloudAppClient.getChannel(), date);
        String urlPath = context.getString(R.string.trace_url) + urlApi;
        urlPath = UrlUtils.normalizeUrl(urlPath);
        postJsonUnSign(jsonObject, urlPath);
    }


    /**
     * The control calls share one pattern. getHttpRequest builds a POST whose body is signed by
     * buildParams when newApiEnabled is set, or built by HttpHelper.buildQuery otherwise.
     * checkHttpResult then throws on any server error, and only a parse failure after it returns
     * false. Here the PlayerFeature slot token is sent as applyToken and the caller's token as
     * auditToken.
     */
    public boolean acquireCtrl(final Context context, final String applicationId,
                               final String auditToken, final String rights, final String rightOwner
    ) {
        final HttpHelper.HttpRequest request = getHttpRequest(context,
                applicationId);
        request.params.put("applyToken", PlayerFeature.getInstance().getSlotInfo().token);
        request.params.put("auditToken", auditToken);
        request.params.put("rightOwner", rightOwner);
        request.params.put("rights", rights);
        setLocationParams(request);
        request.headers = buildHeader(requestBundle);
        if (PlayerFlags.newApiEnabled) {
            request.body = buildParams(request.params, null).getBytes();
        } else {
            request.body = HttpHelper.buildQuery(request.params, null).getBytes();
        }
        // params is set to null once it has been folded into the body; the same step recurs in
        // every POST below.
        request.params = null;
        HttpHelper.HttpResponse response = HttpHelper.post(request);
        checkHttpResult(response);

        try {

            final JSONObject resultRoot = new JSONObject(response.content);

            return resultRoot.optBoolean("data", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Mirror of acquireCtrl. The caller's token is sent as applyToken and the slot token as
     * auditToken, and auditStatus is sent as decimal text.
     */
    public boolean auditCtrl(final Context context,
                             final String applicationId, String applyToken, final String rights, final int auditStatus, final String rightOwner
    ) {
        final HttpHelper.HttpRequest request = getHttpRequest(context,
                applicationId);
        request.params.put("applyToken", applyToken);

        request.params.put("auditToken", PlayerFeature.getInstance().getSlotInfo().token);
        request.params.put("rights", rights);
        request.params.put("auditStatus", String.valueOf(auditStatus));
        request.params.put("rightOwner", rightOwner);
        setLocationParams(request);
        request.headers = buildHeader(requestBundle);
        if (PlayerFlags.newApiEnabled) {
            request.body = buildParams(request.params, null).getBytes();
        } else {
            request.body = HttpHelper.buildQuery(request.params, null).getBytes();
        }
        request.params = null;
        HttpHelper.HttpResponse response = HttpHelper.post(request);
        checkHttpResult(response);

        try {

            final JSONObject resultRoot = new JSONObject(response.content);

            return resultRoot.optBoolean("data", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns true only when data is true, either as a boolean or as the text "true". Server
     * errors throw through checkHttpResult instead of returning false.
     */
    public boolean batchStorage(Context context, String roomSession, final String applicationId, Bundle requestBundle) {
        try {
            final HttpHelper.HttpRequest request = getHttpRequest(context,
                    applicationId);
            request.params.put("roomSession", roomSession);
            setLocationParams(request);
            request.headers = buildHeader(requestBundle);
            if (PlayerFlags.newApiEnabled) {
                request.body = buildParams(request.params, null).getBytes();
            } else {
                request.body = HttpHelper.buildQuery(request.params, null).getBytes();
            }
            request.params = null;
            HttpHelper.HttpResponse response = HttpHelper.post(request);
            checkHttpResult(response);
            JSONObject resultRoot = new JSONObject(response.content);
            return "true".equals(resultRoot.optString("data", "false"));
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Builds the headers every call sends. The access token goes under tokenKey. phone_id is
     * userPhoneId, or DeviceHelper's cached box id when that is empty. USER_ID is added only when
     * non-empty, os is "harmony" or "android", and traceCode is null when absent. Example:
     * tokenKey ACCESS_TOKEN, userPhoneId p and no userId give ACCESS_TOKEN, phone_id=p, os and
     * traceCode.
     */
    protected Map<String, String> buildHeader(final Bundle requestBundle, final String tokenKey
    ) {

        Map<String, String> header = new HashMap<String, String>();
        header.put(tokenKey, requestBundle.getString("accessToken", ""));
        String userPhoneId = requestBundle.getString("userPhoneId", "");
        String userId = requestBundle.getString("userId", "");
        header.put("phone_id", TextUtils.isEmpty(userPhoneId) ? DeviceHelper.getCachedBoxId() : userPhoneId);
        if (!TextUtils.isEmpty(userId)) {
            header.put("USER_ID", userId);
        }
        header.put("os", Utils.isHarmonyOs() ? "harmony".toLowerCase() : "Android".toLowerCase());
        header.put("traceCode", requestBundle.getString("traceCode"));
        return header;
    }

    /**
     * Asks whether the server enables decoder optimisation for this device. The device is
     * described by hardware, manufacturer, model, an OS string such as Android_13 or
     * harmony_<version>, and the SDK level. Any failure, server errors included, returns false;
     * parseStreamingResult turns the result into AcsConfigEx.setVdecOptimize 1 or 0.
     */
    public boolean checkSupportDecOptimization(final Context context, final String path
    ) {
        final HttpHelper.HttpRequest request = getHttpRequest(context, path);

        request.params.put("hardware", Build.HARDWARE);
        request.params.put("manufacturer", Build.MANUFACTURER);
        request.params.put("model", Build.MODEL);
        String os = (Utils.isHarmonyOs() ? "harmony_" + Utils.getPlatformVersion() : "Android_" + Build.VERSION.RELEASE);
        request.params.put("os", os);
        request.params.put("sdkInt", String.valueOf(Build.VERSION.SDK_INT));
        Log2.info(IRequest.class.getSimpleName(),
                "=======checkSupportDecOptimization=======" + request.params.toString());

        setLocationParams(request);
        setPublicParams(request);
        request.headers = buildHeader(requestBundle);
        if (PlayerFlags.newApiEnabled) {
            request.body = buildParams(request.params, null).getBytes();
        } else {
            request.body = HttpHelper.buildQuery(request.params, null).getBytes();
        }
        request.params = null;
        HttpHelper.HttpResponse response = HttpHelper.post(request);

        try {
            checkHttpResult(response);
            JSONObject resultRoot = new JSONObject(response.content);
            JSONObject data = resultRoot.optJSONObject("data");
            String codecId = data.optString("mediaType");
            Log2.info(IRequest.class.getSimpleName(), "codecId == " + codecId);
            return data.optBoolean("supported", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Same shape as grantCtrl. visitorUid passes through String.valueOf, so a null id is sent as
     * the text null.
     */
    public boolean countermandCtrl(final Context context,
                                   final String applicationId, final String visitorUid, final String rights
    ) {
        final HttpHelper.HttpRequest request = getHttpRequest(context,
                applicationId);
        request.params.put("visitorUid", String.valueOf(visitorUid));
        request.params.put("rights", rights);
        setLocationParams(request);
        request.headers = buildHeader(requestBundle);
        if (PlayerFlags.newApiEnabled) {
            request.body = buildParams(request.params, null).getBytes();
        } else {
            request.body = HttpHelper.buildQuery(request.params, null).getBytes();
        }
        request.params = null;
        HttpHelper.HttpResponse response = HttpHelper.post(request);
        checkHttpResult(response);

        try {

            final JSONObject resultRoot = new JSONObject(response.content);

            return resultRoot.optBoolean("data", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Fetches the room's device profile and writes its content to profile.json, both in
     * AcsConfig's config directory and in the app's external cache directory. True is returned
     * once content is non-empty, whatever the writes report. An empty response, missing content or
     * an exception (for example a null external cache directory) returns false.
     */
    protected boolean downloadProfile(final Context context, final String roomSession, final String path
    ) {
        final HttpHelper.HttpRequest request = getHttpRequest(context, path);
        request.params.put("roomSession", roomSession);
        request.params.put("category", Build.MODEL);
        String os = (Utils.isHarmonyOs() ? "harmony_" + Utils.getPlatformVersion() : "Android_" + Build.VERSION.RELEASE);
        request.params.put("osVersion", os);
        request.params.put("clientDeviceType", "android");

        setLocationParams(request);
        request.headers = buildHeader(requestBundle);
        if (PlayerFlags.newApiEnabled) {
            request.body = buildParams(request.params, null).getBytes();
        } else {
            request.body = HttpHelper.buildQuery(request.params, null).getBytes();
        }
        request.params = null;
        HttpHelper.HttpResponse response = HttpHelper.post(request);
        Log2.info(IRequest.class.getSimpleName(), "======downloadProfile======" + response.content);
        if (response == null || TextUtils.isEmpty(response.content)) {
            Log2.info(IRequest.class.getSimpleName(), "====== downloadProfile is  null ======");
            return false;
        } else {

            JSONObject result = null;
            try {
                result = new JSONObject(response.content);
                JSONObject data = result.optJSONObject("data");
                String profile = data.optString("content");
                if (!TextUtils.isEmpty(profile)) {

                    String targetPath = AcsConfig.getConfigDir() + File.separator + "profile.json";
                    boolean writeWithRoot = Utils.writeFile(profile, targetPath);
                    //本地缓存
                    Utils.writeFile(profile, context.getExternalCacheDir().getAbsolutePath() + File.separator + "profile.json");

                    Log2.info(IRequest.class.getSimpleName(), "====== downloadProfile write complete======" + profile + " write result ==" + writeWithRoot);
                    return true;
                } else {
                    Log2.info(IRequest.class.getSimpleName(), "====== downloadProfile  content is  null ======");
                    return false;
                }
            } catch (Exception e) {
                Log2.info(IRequest.class.getSimpleName(), "====== downloadProfile Exception ======" + e);
                e.printStackTrace();
            }
            return false;


        }
    }

    /**
     * Polls an async start task by taskId on the pool host. Before each post it sleeps 1000 ms, or
     * the REQUEST_RATE_GET_JOB_RESULT entry for this retryCount, reusing the last entry past the
     * end. Example: "800,1500" gives 800 ms for retry 0 and 1500 ms for retries 1 to 3. While
     * retryCount < 3, needRetry codes restart autoStream, and REQUEST_ERROR containing 15003 polls
     * again with retryCount + 1. Other errors throw, and success goes on to parseStreamingResult.
     */
    protected void getAsyncAutoStreamResult(final Context context, final Bundle requestBundle, final String taskId,
                                            final String path, final int retryCount) {
        try {
            AcsTracer.getInstance().setRequestPath("auto_stream_async");
            final HttpHelper.HttpRequest request = getPoolHttpRequest(context, path);
            request.params.put("taskId", taskId);
            setLocationParams(request);
            request.headers = buildHeader(requestBundle);
            if (PlayerFlags.newApiEnabled) {
                request.body = buildParams(request.params, null).getBytes();
            } else {
                request.body = HttpHelper.buildQuery(request.params, null).getBytes();
            }
            request.params = null;

            int duration = 1000;
            try {
                String config = Utils.getPlayConfigPrefs().getString("REQUEST_RATE_GET_JOB_RESULT", "");
                if (!TextUtils.isEmpty(config)) {
                    Log2.info(IRequest.class.getSimpleName(), "stringSet is " + config);
                    List<String> durationList = parseConfigValue(config);
                    if (durationList != null && !durationList.isEmpty()) {
                        if (retryCount > durationList.size() - 1) {
                            duration = Integer.parseInt(durationList.get(durationList.size() - 1));
                        } else {
                            duration = Integer.parseInt(durationList.get(retryCount));
                        }
                    }
                }
                Log2.info(IRequest.class.getSimpleName(), "==========sleep========" + duration);
                // An interrupted sleep restores the interrupt flag and the post still goes out.
                // The polling loop in parseStreamingResult later sees the flag.
                Thread.sleep(duration);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
            HttpHelper.HttpResponse response = HttpHelper.post(request);
            try {
                String requestPath = request.url;

                // For tracing, the URL is recorded when it already carries t=. Otherwise the body,
                // where the signed t and sign sit, is recorded as text.
                if (TextUtils.isEmpty(requestPath) || -1 == requestPath.indexOf("t=")) {
                    requestPath = new String(request.body, "UTF-8");
                }
                AcsTracer.getInstance().setRequestParams(requestPath);
                checkHttpResult(response);
            } catch (Exception e) {
                e.printStackTrace();
                if (!(e instanceof AcsPlayerException)) {
                    throw e;
                } else {
                    if (retryCount < 3) {
                        AcsPlayerException be = (AcsPlayerException) e;
                        int errorCode = be.getCode();
                        String codeStr = be.getOriginCode();
                        String errorMessage = e.getMessage();
                        Log2.info(IRequest.class.getSimpleName(), String.format("getAsyncAutoStreamResult code is %s , originCode is %s , message is %s", errorCode, codeStr, errorMessage));
                        if (needRetry(codeStr, errorCode)) {
                            // A restart waits the same delay again and then goes through
                            // autoStream(Context), which resets startTime and starts its own retry
                            // count at 0. The 15003 branch instead keeps counting here.
                            Thread.sleep(duration);
                            Log2.info(IRequest.class.getSimpleName(), "============getAsyncAutoStreamResult CLOUD_APP_INN_HTTP_LIMITING  retry  ===========" + retryCount);
                            autoStream(context);
                            return;
                        } else if (CloudAppConst.CLOUD_APP_RET_CODE_REQUEST_ERROR == errorCode && codeStr.contains(String.valueOf(15003))) {
                            Thread.sleep(duration);
                            Log2.info(IRequest.class.getSimpleName(), "============getAsyncAutoStreamResult  CLOUD_APP_INN_ASYNC_TASK_NOT_FINISH retry  ===========" + retryCount);
                            getAsyncAutoStreamResult(context, requestBundle, taskId, retryCount + 1);
                            return;

                        } else {
                            throw e;
                        }
                    } else {
                        throw e;
                    }
                }
            }

            final JSONObject resultRoot = new JSONObject(response.content);

            final JSONObject data = resultRoot.optJSONObject("data");

            parseStreamingResult(context, retryCount, resultRoot, data);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Exchanges the access token for a session token and secret. If requestBundle holds
     * originalAccessToken, it replaces accessToken first, so each call starts from the token the
     * app supplied. On success, accessToken and secretKey in bundle become rtcAccessToken and
     * rtcSecretKey, Utils gets the new secret, and both values are returned as JSON text.
     */
    public String getAuthToken(final Context context, final Bundle requestBundle
    ) {
        try {
            String originalAccessToken = this.requestBundle.getString("originalAccessToken");
            if (!TextUtils.isEmpty(originalAccessToken)) {
                requestBundle.putString("accessToken", originalAccessToken);
            }

            String interface_name = PlayerFlags.newApiEnabled ? context.getString(R.string.api_client_token_get_token) : context.getString(R.string.api_auth_token);
            final HttpHelper.HttpRequest request = getHttpRequest(context, interface_name);

            // nextInt(7) yields 0 to 6, so the seed is a single digit from 3 to 9. The uuid header
            // is that digit followed directly by the UUID, e.g. "5" plus the UUID.
            int i = new Random().nextInt(7) + 3;
            Log2.info(IRequest.class.getSimpleName(), "seed == " + i);
            String uuid = UUID.randomUUID().toString();
            Log2.info(IRequest.class.getSimpleName(), "uuid == " + uuid);

            String accessToken = requestBundle.getString("accessToken", "");
            // the uuid is encrypted "seed" times with the access token to derive the secret key
            String derivedKey = uuid;
            for (int j = 0; j < i; j++) {
                derivedKey = CryptoUtils.encryptAes(accessToken, derivedKey);
                Log.d("uuid", "i = " + j);
            }
            // The derived key is stored through Utils before the request is sent. It stays in
            // place if the request fails, because the server's secret replaces it only after
            // success.
            Utils.setSecretKey(derivedKey);
            Log2.info(IRequest.class.getSimpleName(), "uuid size ==" + Formatter.formatFileSize(AppInitializer.getAppContext(), derivedKey.getBytes().length));
            request.headers = buildHeader(requestBundle);
            request.headers.put("uuid", i + uuid);

            HttpHelper.HttpResponse response = HttpHelper.get(request);
            Log2.info(IRequest.class.getSimpleName(), "== getAuthToken  end == ");

            checkHttpResult(response);

            final JSONObject resultRoot = new JSONObject(response.content);
            final JSONObject data = resultRoot.optJSONObject("data");
            requestBundle.putString("accessToken", data.optString("rtcAccessToken"));
            String secretKey = data.optString("rtcSecretKey");
            requestBundle.putString("secretKey", secretKey);
            Utils.setSecretKey(secretKey);
            JSONObject jo = new JSONObject();
            jo.put("accessToken", data.optString("rtcAccessToken"));
            jo.put("secretKey", secretKey);
            return jo.toString();
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Posts roomSession and returns whether data is true. Before posting it sleeps 500 ms, or the
     * REQUEST_RATE_ISOK entry for retryCount, using the last entry past the end; e.g. "300,600"
     * gives 300 ms first and 600 ms on retries. needRetry errors are retried up to three times
     * after an extra 500 ms; other errors throw. A false result is returned at once, and the loop
     * in parseStreamingResult calls again.
     */
    public boolean getBackupSate(final Context context, final String roomSession, final Bundle requestBundle,
                                 final String path, final int retryCount) {
        try {

            AcsTracer.getInstance().setRequestPath("is_ok");
            final HttpHelper.HttpRequest request = getHttpRequest(context, path);
            request.params.put("roomSession", roomSession);
            setLocationParams(request);
            request.headers = buildHeader(requestBundle);
            if (PlayerFlags.newApiEnabled) {
                request.body = buildParams(request.params, null).getBytes();
            } else {
                request.body = HttpHelper.buildQuery(request.params, null).getBytes();
            }
            request.params = null;

            try {
                int duration = 500;

                String config = Utils.getPlayConfigPrefs().getString("REQUEST_RATE_ISOK", "");
                if (!TextUtils.isEmpty(config)) {
                    Log2.info(IRequest.class.getSimpleName(), "stringSet is " + config);
                    List<String> durationList = parseConfigValue(config);
                    if (durationList != null && !durationList.isEmpty()) {
                        if (retryCount > durationList.size() - 1) {
                            duration = Integer.parseInt(durationList.get(durationList.size() - 1));
                        } else {
                            duration = Integer.parseInt(durationList.get(retryCount));
                        }
                    }
                }
                Log2.info(IRequest.class.getSimpleName(), "==========sleep========" + duration);
                Thread.sleep(duration);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
            HttpHelper.HttpResponse response = HttpHelper.post(request);
            try {
                String showPath = request.url;
                if (TextUtils.isEmpty(showPath) || -1 == showPath.indexOf("t=")) {
                    showPath = new String(request.body, "UTF-8");
                }
                AcsTracer.getInstance().setRequestParams(showPath);
                checkHttpResult(response);
            } catch (Exception e) {
                e.printStackTrace();
                if (!(e instanceof AcsPlayerException)) {
                    throw e;
                } else {
                    if (retryCount < 3) {
                        AcsPlayerException be = (AcsPlayerException) e;
                        int errorCode = be.getCode();
                        String codeStr = be.getOriginCode();
                        String errorMessage = e.getMessage();
                        Log2.info(IRequest.class.getSimpleName(), String.format("getSate code is %s , originCode is %s , message is %s", errorCode, codeStr, errorMessage));
                        if (needRetry(codeStr, errorCode)) {
                            Thread.sleep(500);
                            Log2.info(IRequest.class.getSimpleName(), "============getSate retry  ===========" + (retryCount + 1));
                            return getBackupSate(context, roomSession, requestBundle, path, retryCount + 1);

                        } else {
                            throw e;
                        }
                    } else {
                        throw e;
                    }
                }
            }
            JSONObject resultRoot = new JSONObject(response.content);
            return "true".equals(resultRoot.optString("data", "false"));
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Requires pkgName and appBackupFileRestorePath, throwing INVALID_PARAMS when either is empty.
     * Only pkg is sent; the restore path is only validated here. The checks read the argument, but
     * the headers come from this.requestBundle.
     */
    public String getDownloadUrl(final Context context, final String applicationId, final Bundle requestBundle) {
        try {
            String pkgName = requestBundle.getString("pkgName", "");
            String backupPath = requestBundle.getString("appBackupFileRestorePath", "");
            if (TextUtils.isEmpty(pkgName)) {
                throw new AcsPlayerException(CloudAppConst.CLOUD_APP_RET_CODE_INVALID_PARAMS, context.getString(R.string.empty_pkg_name));
            }
            if (TextUtils.isEmpty(backupPath)) {
                throw new AcsPlayerException(CloudAppConst.CLOUD_APP_RET_CODE_INVALID_PARAMS, context.getString(R.string.empty_restore_path));
            }

            final HttpHelper.HttpRequest request = getHttpRequest(context, applicationId);
            request.params.put("pkg", pkgName);
            setLocationParams(request);
            request.headers = buildHeader(this.requestBundle, "ACCESS_TOKEN");
            if (PlayerFlags.newApiEnabled) {
                request.body = buildParams(request.params, null).getBytes();
            } else {
                request.body = HttpHelper.buildQuery(request.params, null).getBytes();
            }
            request.params = null;
            HttpHelper.HttpResponse response = HttpHelper.post(request);
            checkHttpResult(response);
            return response.content;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Unlike the other retrying calls, any checkHttpResult failure, whatever its code, is retried
     * after 300 ms. That allows up to three retries, four posts in total. Returns the raw body, or
     * an empty string when the body is empty.
     */
    public String getObsTmpUrl(Context context, String applicationId, String pkg, int retryCount) {
        try {
            Log2.info(IRequest.class.getSimpleName(), "====getObsTmpUrl===" + retryCount);
            final HttpHelper.HttpRequest request = getHttpRequest(context, applicationId);
            request.params.put("pkg", pkg);
            request.params.put("userPhoneId", requestBundle.getString("userPhoneId"));
            setLocationParams(request);
            request.headers = buildHeader(requestBundle);
            if (PlayerFlags.newApiEnabled) {
                request.body = buildParams(request.params, null).getBytes();
            } else {
                request.body = HttpHelper.buildQuery(request.params, null).getBytes();
            }
            request.params = null;
            HttpHelper.HttpResponse response = HttpHelper.post(request);
            try {

                checkHttpResult(response);
            } catch (Exception e) {
                e.printStackTrace();
                if (retryCount < 3) {
                    Thread.sleep(300);
                    return getObsTmpUrl(context, applicationId, pkg, retryCount + 1);
                }
                throw e;
            }
            Log2.info(IRequest.class.getSimpleName(), "======getObsTmpUrl======" + response.content);

            if (response == null || TextUtils.isEmpty(response.content)) {
                Log2.info(IRequest.class.getSimpleName(), "====== getObsTmpUrl is  null ======");
                return "";
            } else {
                return response.content;
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Returns data's coding field, an empty string if that field is absent, or null on any error.
     * parseStreamingResult treats empty, null and the text null alike as no recorded codec.
     */
    public String getProfileLastCodec(final Context context, final String roomSession, final String path
    ) {
        final HttpHelper.HttpRequest request = getHttpRequest(context, path);
        request.params.put("category", Build.MODEL);
        request.params.put("roomSession", roomSession);
        setPublicParams(request);
        request.headers = buildHeader(requestBundle);
        if (PlayerFlags.newApiEnabled) {
            request.body = buildParams(request.params, null).getBytes();
        } else {
            request.body = HttpHelper.buildQuery(request.params, null).getBytes();
        }
        request.params = null;
        HttpHelper.HttpResponse response = HttpHelper.post(request);

        try {

            checkHttpResult(response);
            JSONObject resultRoot = new JSONObject(response.content);
            JSONObject data = resultRoot.optJSONObject("data");

            return data.optString("coding");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Same control-call pattern. visitorUid is put as given, and only the header names are logged.
     */
    public boolean grantCtrl(Context context,
                             String applicationId, String visitorUid, final String rights
    ) {
        final HttpHelper.HttpRequest request = getHttpRequest(context,
                applicationId);
        request.params.put("visitorUid", visitorUid);
        request.params.put("rights", rights);
        setLocationParams(request);
        request.headers = buildHeader(requestBundle);
        if (PlayerFlags.newApiEnabled) {
            request.body = buildParams(request.params, null).getBytes();
        } else {
            request.body = HttpHelper.buildQuery(request.params, null).getBytes();
        }
        Log2.info(IRequest.class.getSimpleName(), "======grantCtrl=====" + request.headers.keySet());
        request.params = null;
        HttpHelper.HttpResponse response = HttpHelper.post(request);

        checkHttpResult(response);

        try {

            final JSONObject resultRoot = new JSONObject(response.content);

            return resultRoot.optBoolean("data", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Posts taskId and returns the raw body without checkHttpResult, so server errors come back as
     * text. An empty body becomes an empty string.
     */
    public String installApk(Context context, String applicationId, String taskId) {
        final HttpHelper.HttpRequest request = getHttpRequest(context,
                applicationId);
        request.params.put("taskId", taskId);
        setLocationParams(request);
        request.headers = buildHeader(requestBundle);
        if (PlayerFlags.newApiEnabled) {
            request.body = buildParams(request.params, null).getBytes();
        } else {
            request.body = HttpHelper.buildQuery(request.params, null).getBytes();
        }
        request.params = null;
        HttpHelper.HttpResponse response = HttpHelper.post(request);

        Log2.info(IRequest.class.getSimpleName(), "======installApk======" + response.content);
        if (response == null || TextUtils.isEmpty(response.content)) {
            Log2.info(IRequest.class.getSimpleName(), "====== installApk is  null ======");
            return "";
        } else {
            return response.content;
        }
    }

    /**
     * Joins an existing room by the roomSession already in requestBundle. The reply's root object
     * goes straight into assembleStreamBundle, with none of parseStreamingResult's backup-state,
     * profile or codec steps.
     */
    public void join(Context context, String applicationId) {
        try {
            final HttpHelper.HttpRequest request = getHttpRequest(context, applicationId);
            String roomSession = requestBundle.getString("roomSession");
            request.params.put("roomSession", roomSession);
            request.headers = buildHeader(requestBundle);
            if (PlayerFlags.newApiEnabled) {
                request.body = buildParams(request.params, null).getBytes();
            } else {
                request.body = HttpHelper.buildQuery(request.params, null).getBytes();
            }
            request.params = null;
            HttpHelper.HttpResponse response = HttpHelper.post(request);
            checkHttpResult(response);
            JSONObject resultRoot = new JSONObject(response.content);
            int reconnectionFlag = resultRoot.optInt("reconnectionFlag", 0);
            assembleStreamBundle(requestBundle, resultRoot);
            Log2.info(IRequest.class.getSimpleName(), " ------- join end --------");
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Sends the PlayerFeature slot token as masterUid, then follows the usual control-call
     * pattern.
     */
    public boolean kickAllUsers(final Context context,
                                final String applicationId) {
        final HttpHelper.HttpRequest request = getHttpRequest(context,
                applicationId);
        request.params.put("masterUid", PlayerFeature.getInstance().getSlotInfo().token);
        setLocationParams(request);
        request.headers = buildHeader(requestBundle);
        if (PlayerFlags.newApiEnabled) {
            request.body = buildParams(request.params, null).getBytes();
        } else {
            request.body = HttpHelper.buildQuery(request.params, null).getBytes();
        }
        request.params = null;
        HttpHelper.HttpResponse response = HttpHelper.post(request);
        checkHttpResult(response);

        try {

            final JSONObject resultRoot = new JSONObject(response.content);

            return resultRoot.optBoolean("data", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean kickUser(final Context context,
                            final String applicationId, final String visitorUid
    ) {
        final HttpHelper.HttpRequest request = getHttpRequest(context,
                applicationId);
        request.params.put("visitorUid", String.valueOf(visitorUid));
        setLocationParams(request);
        request.headers = buildHeader(requestBundle);
        if (PlayerFlags.newApiEnabled) {
            request.body = buildParams(request.params, null).getBytes();
        } else {
            request.body = HttpHelper.buildQuery(request.params, null).getBytes();
        }
        request.params = null;
        HttpHelper.HttpResponse response = HttpHelper.post(request);
        checkHttpResult(response);

        try {

            final JSONObject resultRoot = new JSONObject(response.content);

            return resultRoot.optBoolean("data", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Needs screenshot_callback_url, userPhoneId, pkgName, accessToken and secretKey all non-empty
     * in bundle; otherwise it returns null without a request. pkg, uid, userPhoneId and url are
     * set first, then every non-secret bundle entry is merged in and wins on an equal key. The
     * body is signed with the bundle's own secret.
     */
    public String notifyScreenshot(Context context, Bundle bundle, final String path) {
        String screenCallBackUrl = bundle.getString("screenshot_callback_url");
        String userPhoneId = bundle.getString("userPhoneId");
        final String secretKey = bundle.getString("secretKey", "");
        String pkgName = bundle.getString("pkgName");
        String token = bundle.getString("accessToken");
        String favicon = bundle.getString("secretKey");
        if (TextUtils.isEmpty(screenCallBackUrl) || TextUtils.isEmpty(userPhoneId) || TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(token) || TextUtils.isEmpty(favicon)) {
            Log2.info(IRequest.class.getSimpleName(), "screenCallBackUrl or userPhoneId invalid params return .");
            return null;
        }

        final HttpHelper.HttpRequest request = getHttpRequest(context, path);
        request.params.put("pkg", bundle.getString("pkgName"));
        request.params.put("uid", bundle.getString("userPhoneId"));
        request.params.put("userPhoneId", bundle.getString("userPhoneId"));
        request.params.put("url", bundle.getString("screenshot_callback_url"));

        parseBundleRequestParams(bundle, request);
        // accessToken身份验证
        request.headers = buildHeader(bundle,
                "ACCESS_TOKEN");

        // userId and userPhoneId are copied into requestBundle before the body is built, because
        // buildParams takes the signature's ids from there.
        if (requestBundle != null) {
            String userId = bundle.getString("userId", "");
            if (!TextUtils.isEmpty(userId)) {
                this.requestBundle.putString("userId", userId);
            }
            if (!TextUtils.isEmpty(userPhoneId)) {
                this.requestBundle.putString("userPhoneId", userPhoneId);
            }
        }

        if (PlayerFlags.newApiEnabled) {
            request.body = buildParams(request.params, secretKey).getBytes();
        } else {
            request.body = HttpHelper.buildQuery(request.params, secretKey).getBytes();
        }
        request.params = null;
        final HttpHelper.HttpResponse response = HttpHelper.post(request);
        checkHttpResult(response);
        return response.content;
    }

    /**
     * Opens the stream for roomSession with transportMode, the frame aspect ratio and an optional
     * config, recording each outcome in StreamTracer. While retryCount < 3, an origin code
     * containing 10008 restarts autoStream and returns false, and other needRetry codes retry
     * after 500 ms with retryCount + 1. Anything else throws. The 10008 check has to come first,
     * because needRetry also matches 10008 and would retry instead of restarting.
     */
    protected boolean openStreaming(Context context, String roomSession, String config, final String path, final int retryCount
    ) {
        try {
            AcsTracer.getInstance().setRequestPath("open_stream");
            final HttpHelper.HttpRequest request = getHttpRequest(context,
                    path);

            String transportMode = "p2p";
            if (requestBundle != null) {
                // transportMode defaults to p2p when the bundle has no such key.
                transportMode = requestBundle.getString("transportMode", "p2p");
            }
            Log2.info(IRequest.class.getSimpleName(), "transportMode = " + transportMode);

            setLocationParams(request);
            request.headers = buildHeader(requestBundle);
            request.params.put("roomSession", roomSession);
            request.params.put("transportMode", transportMode);
            String aspectRatio = Utils.getAspectRatio();
            request.params.put("frameAspect", aspectRatio);

            if (!TextUtils.isEmpty(config)) {
                request.params.put("config", config);
            }

            if (PlayerFlags.newApiEnabled) {
                request.body = buildParams(request.params, null).getBytes();
            } else {
                request.body = HttpHelper.buildQuery(request.params, null).getBytes();
            }
            request.params = null;
            HttpHelper.HttpResponse response = HttpHelper.post(request);
            try {
                String showUrl = request.url;
                if (TextUtils.isEmpty(showUrl) || -1 == showUrl.indexOf("t=")) {
                    showUrl = new String(request.body, "UTF-8");
                }
                AcsTracer.getInstance().setRequestParams(showUrl);
                checkHttpResult(response);
                StreamTracer.getInstance().recordOpenStream("", "", true, retryCount);
            } catch (Exception e) {
                e.printStackTrace();
                if (!(e instanceof AcsPlayerException)) {
                    throw e;
                }
                AcsPlayerException be = (AcsPlayerException) e;
                String codeStr = be.getOriginCode();
                String errorMessage = e.getMessage();
                StreamTracer.getInstance().recordOpenStream(codeStr, errorMessage, false, retryCount);
                if (retryCount < 3) {

                    int errorCode = be.getCode();

                    Log2.info(IRequest.class.getSimpleName(), String.format("openStreaming code is %s , originCode is %s , message is %s", errorCode, codeStr, errorMessage));
                    if (codeStr.contains(String.valueOf(10008))) {
                        restartAfterBusy(context, requestBundle);
                        return false;

                    } else if (needRetry(codeStr, errorCode)) {
                        Thread.sleep(500);
                        Log2.info(IRequest.class.getSimpleName(), "============openStreaming retry  ===========" + (retryCount + 1));
                        return openStreaming(context, roomSession, config, path, retryCount + 1);
                    } else {
                        throw e;
                    }
                } else {
                    throw e;
                }
            }
            return true;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * In token mode it first refreshes the auth token as getUserPhoneIP does, printing any failure
     * and carrying on. It sends userPhoneId and returns the raw body without checkHttpResult, or
     * an empty string when the body is empty.
     */
    public String reboot(Context context, String applicationId) {
        if (Utils.isUseAuthToken(requestBundle)) {
            try {
                //替换为服务端的
                requestBundle.putString("originalAccessToken", requestBundle.getString("accessToken"));
                getAuthToken(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        final HttpHelper.HttpRequest request = getHttpRequest(context,
                applicationId);
        request.params.put("userPhoneId", requestBundle.getString("userPhoneId"));
        setLocationParams(request);
        request.headers = buildHeader(requestBundle);
        if (PlayerFlags.newApiEnabled) {
            request.body = buildParams(request.params, null).getBytes();
        } else {
            request.body = HttpHelper.buildQuery(request.params, null).getBytes();
        }
        request.params = null;
        HttpHelper.HttpResponse response = HttpHelper.post(request);
        Log2.info(IRequest.class.getSimpleName(), "======reboot======" + response.content);

        if (response == null || TextUtils.isEmpty(response.content)) {
            Log2.info(IRequest.class.getSimpleName(), "====== reboot is  null ======");
            return "";
        } else {
            return response.content;
        }
    }

    /**
     * Reports the codec that PlayerFeature reads from its profile, together with the model and the
     * roomSession. The result comes from checkBoolResult, so failures read as false.
     */
    public boolean recordNewCodec(Context context, String applicationId
    ) {
        final HttpHelper.HttpRequest request = getHttpRequest(context, applicationId);
        request.params.put("category", Build.MODEL);
        int codecId = PlayerFeature.getInstance().readProfile(2).codec;
        Log2.info(IRequest.class.getSimpleName(), "codec is " + codecId);
        request.params.put("coding", String.valueOf(codecId));
        request.params.put("roomSession", requestBundle.getString("roomSession"));
        setPublicParams(request);
        request.headers = buildHeader(requestBundle);
        if (PlayerFlags.newApiEnabled) {
            request.body = buildParams(request.params, null).getBytes();
        } else {
            request.body = HttpHelper.buildQuery(request.params, null).getBytes();
        }
        request.params = null;
        HttpHelper.HttpResponse response = HttpHelper.post(request);
        return checkBoolResult(response);
    }


    /**
     * Always signs with buildParams, whatever newApiEnabled says, and sends only weightScore,
     * bizType, t and sign. The headers come from bundle, while the signature's ids still come from
     * requestBundle.
     */
    public boolean renewalToken(Context context, final Bundle bundle) {
        String interface_name =  context.getString(R.string.api_client_token_renewal_token);
        HttpHelper.HttpRequest request = getHttpRequest(context,interface_name);
        setPublicParams(request);
        request.headers = buildHeader(bundle);
        request.body = buildParams(request.params, null).getBytes();
        request.params = null;
        HttpHelper.HttpResponse response = HttpHelper.post(request);
        return checkBoolResult(response);
    }


    /**
     * Sends hangUpTime and the other bundle entries. hangUpTime is read as text and parsed as a
     * long, so it may be stored as any type; a missing key gives the text null, and parseLong
     * throws NumberFormatException. A value above Integer.MAX_VALUE is replaced by that maximum,
     * stored as a String; for example, 3000000000 becomes 2147483647.
     */
    public String setAFKTime(final Context context, final Bundle requestBundle, final String path) {
        long hangUpTimeLong = Long.parseLong(String.valueOf(requestBundle.get("hangUpTime")));
        if (hangUpTimeLong > Integer.MAX_VALUE) {
            Log2.info(IRequest.class.getSimpleName(), "hangUpTime too large  set max value");
            requestBundle.putString("hangUpTime", String.valueOf(Integer.MAX_VALUE));
        }
        final HttpHelper.HttpRequest request = getHttpRequest(context, path);
        parseBundleRequestParams(requestBundle, request);
        request.headers = buildHeader(requestBundle,
                "ACCESS_TOKEN");
        if (PlayerFlags.newApiEnabled) {
            request.body = buildParams(request.params, null).getBytes();
        } else {
            request.body = HttpHelper.buildQuery(request.params, null).getBytes();
        }
        request.params = null;
        final HttpHelper.HttpResponse response = HttpHelper.post(request);
        checkHttpResult(response);
        return response.content;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        // The cast is erased at runtime, so the original throwable is thrown unchanged. Call sites
        // infer T as RuntimeException, so checked exceptions such as IOException or JSONException
        // leave methods that do not declare them. The throw keyword at each call site only
        // satisfies the compiler, because this method never returns.
        throw (T) t;
    }

    protected HttpHelper.HttpRequest buildHttpRequest(final Context context, final String applicationId,
                                                      final String path,
                                                      final int timeout) {
        // A timeout of 0 means 5000 ms; otherwise the same as the three-argument form.
        HttpHelper.HttpRequest request = new HttpHelper.HttpRequest(applicationId + path, timeout == 0 ? 5000 : timeout);
        request.params = new HashMap<String, String>();
        return request;
    }


    /**
     * Requests a device for pkgName on the pool host. boxId (from assign_device), sessionId,
     * gameId and queueToken are added only when non-empty, along with async, location and bizType.
     * While retryCount < 3, needRetry codes retry after 1000 ms for 10023 and 500 ms otherwise.
     * Other errors, and any error on the fourth attempt, are thrown after StreamTracer records
     * them.
     */
    protected void autoStream(final Context context, final String path, final int retryCount
    ) {
        try {

            AcsTracer.getInstance().setRequestPath("auto_stream");
            final HttpHelper.HttpRequest request = getPoolHttpRequest(context, path);
            request.params.put("pkg", requestBundle.getString("pkgName"));
            String deviceId = requestBundle.getString("assign_device");
            String gameId = requestBundle.getString("gameId");
            if (!TextUtils.isEmpty(deviceId)) {
                request.params.put("boxId", deviceId);
            }
            String sessionId = requestBundle.getString("session_id", "");
            if (!TextUtils.isEmpty(sessionId)) {
                request.params.put("sessionId", sessionId);
            }
            if (!TextUtils.isEmpty(gameId)) {
                request.params.put("gameId", gameId);
            }
            String queueToken = requestBundle.getString("queueToken", "");
            if (!TextUtils.isEmpty(queueToken)) {
                request.params.put("queueToken", queueToken);
            }
            // async is sent as the text true or false from PlayerFlags, and the same flag decides
            // below whether a taskId is followed.
            request.params.put("async", String.valueOf(PlayerFlags.asyncEnabled));
            setLocationParams(request);
            setBizType(request);
            request.headers = buildHeader(requestBundle);

            Log2.info(IRequest.class.getSimpleName(), requestBundle.keySet().toString());
            if (PlayerFlags.newApiEnabled) {
                request.body = buildParams(request.params, null).getBytes();
            } else {
                request.body = HttpHelper.buildQuery(request.params, null).getBytes();
            }
            request.params = null;
            HttpHelper.HttpResponse response = HttpHelper.post(request);
            try {
                String showUrl = request.url;
                if (TextUtils.isEmpty(showUrl) || -1 == showUrl.indexOf("t=")) {
                    showUrl = new String(request.body, "UTF-8");
                }
                AcsTracer.getInstance().setRequestParams(showUrl);
                checkHttpResult(response);
                StreamTracer.getInstance().recordAutoStream("", "", true, retryCount);
            } catch (Exception e) {
                e.printStackTrace();
                if (!(e instanceof AcsPlayerException)) {
                    throw e;
                } else {
                    AcsPlayerException be = (AcsPlayerException) e;
                    String codeStr1 = be.getOriginCode();
                    String errorMessage1 = e.getMessage();
                    StreamTracer.getInstance().recordAutoStream(codeStr1, errorMessage1, false, retryCount);
                    if (retryCount < 3) {
                        int errorCode = be.getCode();

                        String codeStr = be.getOriginCode();
                        String errorMessage = e.getMessage();
                        Log2.info(IRequest.class.getSimpleName(), String.format("autoStream code is %s , originCode is %s , message is %s", errorCode, codeStr, errorMessage));
                        if (!needRetry(codeStr, errorCode)) {
                            throw e;
                        }
                        Thread.sleep(codeStr.contains(String.valueOf(10023)) ? 1000 : 500);
                        Log2.info(IRequest.class.getSimpleName(), "============autoStream retry  ===========" + (retryCount + 1));
                        autoStream(context, path, retryCount + 1);
                        return;
                    } else {
                        throw e;
                    }
                }
            }

            final JSONObject resultRoot = new JSONObject(response.content);

            final JSONObject data = resultRoot.optJSONObject("data");
            String taskId = data.optString("taskId");
            Log2.info(IRequest.class.getSimpleName(), " taskId == " + taskId);
            // With async off, or with no taskId in the reply, the reply itself is treated as the
            // direct result.
            if (PlayerFlags.asyncEnabled && !TextUtils.isEmpty(taskId)) {
                getAsyncAutoStreamResult(context, requestBundle, taskId, 0);
                return;
            }
            parseStreamingResult(context, retryCount, resultRoot, data);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Uses the access_app_<env> resource as the application id, falling back to the PRO_CLUSTER id
     * when that resource is missing.
     */
    protected static String getHost(Context context) {
        if (env == null) {
            env = CloudAppEnv.PRO_CLUSTER;
        }
        int appId = Utils.getStringResId(context, "access_app_" + env.getValue());
        return getHost(context, context.getString(appId == 0 ? R.string.access_app_pro_cluster : appId));
    }

    /**
     * The access_url_<env> resource, with a PRO_CLUSTER fallback, gives a default host.
     * DomainUtils may replace it with an available domain for env, and an empty result keeps the
     * default. The application id is appended, with projectId and a slash in between when a
     * project is set. Example: host H/, projectId p and id a/ give H/p/a/.
     */
    protected static String getHost(Context context, String applicationId) {

        if (env == null) {
            env = CloudAppEnv.PRO_CLUSTER;
        }
        int bmHost = Utils.getStringResId(context, "access_url_" + env.getValue());
        String bm_host = context.getString(bmHost == 0 ? R.string.access_url_pro_cluster : bmHost);
        String host = DomainUtils.getAvailableDomain(env, bm_host);
        if (TextUtils.isEmpty(host)) {
            Log2.info(IRequest.class.getSimpleName(), " getAvailableDomain is empty , use default resource domain");
            host = bm_host;
        }
        String url = host + applicationId;
        if (!TextUtils.isEmpty(projectId)) {
            url = host + projectId + "/" + applicationId;
        }
        Log2.info(IRequest.class.getSimpleName(),
                String.format("getHost env is %s , host is %s", env.toString(), url));
        return url;
    }
}
