/*
 * Turns Bundle arguments into signed HTTP calls to a cloud service and returns the raw response
 * text. Most public methods pick an API path from string resources and hand it to
 * sendGenericRequest, which copies the bundle, may swap in an auth token, resolves the host from
 * the static env, builds a JSON body, posts it and checks the result. Signing collects the
 * URL-encoded parameter values plus a millisecond timestamp, sorts them with ParamKeyComparator
 * and takes an MD5 digest. The static env is set to PRO_CLUSTER on first use if still null, and
 * the requestBundle field is filled by openSharedDevice and supplies headers in
 * getPlayerLicenseVerify.
 */
package com.zallevan.client.request;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zallevan.client.api.CloudAppEnv;
import com.zallevan.client.exception.AcsPlayerException;
import com.zallevan.client.trace.BehaviorTracer;
import com.zallevan.client.utils.Utils;
import com.cylara.utils.HttpHelper;
import com.cylara.utils.HttpHelper.HttpRequest;
import com.cylara.utils.HttpHelper.HttpResponse;
import com.cylara.utils.Log2;
import com.cylara.utils.StringUtils;
import com.sq.sdk.zennorio.R;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class IRequestV2 extends IRequest {

    /**
     * Splits a comma-separated "rights" value into a JSONArray of its pieces, so "read,write"
     * becomes ["read","write"]; returns null when the key is missing or empty, and the caller then
     * leaves the bundle as it was.
     */
    private JSONArray parseRightsArray(Bundle request) {
        String rights = request.getString("rights");

        if (!TextUtils.isEmpty(rights)) {
            JSONArray rightsArray = new JSONArray();
            String[] array = rights.split(",");
            if (array != null) {
                for (String s : array) {
                    rightsArray.put(s);
                }
            }
            Log2.info("IRequestV2", " rights array is " + rightsArray);
            return rightsArray;
        }

        return null;
    }

    @SneakyThrows
    public String sendGenericRequest(Context context, String reqApi, Bundle request) {
        // Working on a copy keeps removeExcessKeys and the token handling from altering the
        // caller's bundle.
        Bundle localRequestBundle = new Bundle(request);
        removeExcessKeys(localRequestBundle);

        // The caller's accessToken is kept under originalAccessToken before getAuthToken runs on
        // the same local bundle.
        if (Utils.isUseAuthToken(localRequestBundle)){
            localRequestBundle.putString("originalAccessToken", localRequestBundle.getString("accessToken"));
            getAuthToken(context, localRequestBundle);
        }
        // env is static, so this default also holds for getServiceAlertInfo and getServerHostV2
        // afterwards.
        if (env == null) {
            env = CloudAppEnv.PRO_CLUSTER;
        }
        String tempEnv = env.getValue();
        // only the keys are logged, the bundle carries the access token and secret key
        Log2.info("IRequestV2", "sendGenericRequest Env " + tempEnv + ", reqApi " + reqApi + ", bundle keys " + localRequestBundle.keySet());
        // Looks up a resource named access_url_extra_service_<env value>; a resID of 0 means none
        // exists, and both that case and an empty string fall back to the sqc host, to which the
        // app service path is then appended.
        int resID = Utils.getStringResId(context, "access_url_extra_service_" + tempEnv);
        String extraService = resID == 0 ? "" : context.getResources().getString(resID);
        String appClientService = context.getResources().getString(R.string.access_app_sc);
        String requestApi = TextUtils.isEmpty(extraService) ?
                context.getResources().getString(R.string.access_url_extra_service_sqc) : extraService;
        requestApi = requestApi + appClientService;
        HttpRequest httpRequest = buildHttpRequest(context, requestApi, reqApi, 5000);
        // The request params, after parseBundleRequestParams has run on them, go into
        // buildJsonParams together with the bundle's secretKey.
        parseBundleRequestParams(localRequestBundle, httpRequest);
        JSONObject jsonObject = buildJsonParams(httpRequest.params, localRequestBundle.getString("secretKey"), localRequestBundle);

        // "rights" must already be JSON array text, as roomRightGrant produces; plain comma text
        // makes new JSONArray throw.
        String rights = localRequestBundle.getString("rights");
        if (!TextUtils.isEmpty(rights)) {
            jsonObject.putOpt("rights", new JSONArray(rights));
        }
        httpRequest.body = jsonObject.toString().getBytes("UTF-8");
        Log2.info("IRequestV2", " body == "+jsonObject);
        httpRequest.headers = buildHeaderJson(localRequestBundle);
        // The parameter values now travel in the body, so the params map is cleared before the
        // post.
        httpRequest.params = null;

        HttpResponse response = HttpHelper.post(httpRequest);
        // The response passes checkHttpResult before its content is returned unparsed.
        checkHttpResult(response);
        return response.content;
    }

    /**
     * Writes the converted array back into the caller's own bundle, so "a,b" is stored as
     * ["a","b"], the form sendGenericRequest parses.
     */
    public String roomRightGrant(Context context, Bundle bundle) {
        JSONArray rightsArray = parseRightsArray(bundle);
        if (rightsArray != null) {
            bundle.putString("rights", rightsArray.toString());
        }
        return sendGenericRequest(context, context.getResources().getString(R.string.api_room_right_grant), bundle);
    }

    public String roomRightRefresh(Context context, Bundle bundle) {
        return sendGenericRequest(context, context.getResources().getString(R.string.api_room_right_refresh), bundle);
    }

    /**
     * Sends one request and accepts it only when data.status is 50 and data.url is non-empty;
     * otherwise throws AcsPlayerException with the whole response text. An empty response or one
     * without a data object is returned as it is.
     */
    @SneakyThrows
    public String getCaptureScreenshotUrl(Context context, Bundle bundle) {
        Bundle localRequestBundle = bundle;
        String res = null;
        int status;
        Log2.info("IRequestV2"," do pollingGetCaptureScreenshotUrl getCaptureScreenshotUrl ");
        res = sendGenericRequest(context, context.getResources().getString(R.string.api_get_room_screenshot_url), localRequestBundle);

        if (!TextUtils.isEmpty(res)) {
            JSONObject jsonRes = new JSONObject(res);
            JSONObject jsonData = jsonRes.optJSONObject("data");
            if (jsonData != null) {
                status = jsonData.optInt("status");
                String shotUrl = jsonData.optString("url");
                // anything but status 50 with a url counts as a failed capture
                if (status != 50 || TextUtils.isEmpty(shotUrl)) {
                    throw new AcsPlayerException(res);
                }
            }
        }
        return res;
    }

    /**
     * Builds a query string like "a=x+y&t=<ms>&sign=<md5>"; null values become "", an incoming
     * "sign" entry is dropped and recomputed, and only values (not keys) are signed. Map order
     * sets the query order, while the signature sorts values and so does not depend on it.
     */
    protected String buildParams(Map<String, String> params) {
        List<String> rawValuesList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                value = value == null ? "" : value;
                if (!key.equals("sign")) {
                    try {
                        String encodeValue = URLEncoder.encode(value, "UTF-8");
                        rawValuesList.add(encodeValue);
                        sb.append(key).append("=").append(encodeValue).append("&");
                    } catch (Exception e) {
                        Log2.error(key, e.toString());
                        e.printStackTrace();
                    }
                }
            }
        }
        // The timestamp is both sent and signed, so the signature differs on each call.
        String t = String.valueOf(System.currentTimeMillis());
        sb.append("t=").append(t).append("&");
        rawValuesList.add(t);

        String sign = buildSignValueV2(rawValuesList);
        sign = sign == null ? "" : sign;
        sb.append("sign=").append(sign);
        return sb.toString();
    }

    /**
     * Same signing as buildParams, but the encoded values, t and sign are put into a JSON object;
     * values stay URL-encoded inside the JSON.
     */
    @SneakyThrows
    protected JSONObject buildParamsBodyJson(Map<String, String> params) {
        JSONObject json = new JSONObject();
        List<String> rawValuesList = new ArrayList<>();

        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                value = value == null ? "" : value;
                if (!key.equals("sign")) {
                    try {
                        String encodeValue = URLEncoder.encode(value, "UTF-8");
                        rawValuesList.add(encodeValue);
                        json.putOpt(key, encodeValue);
                    } catch (Exception e) {
                        Log2.error(key, e.toString());
                        e.printStackTrace();
                    }
                }
            }
        }
        String t = String.valueOf(System.currentTimeMillis());
        json.putOpt("t", t);
        rawValuesList.add(t);

        String sign = buildSignValueV2(rawValuesList);
        sign = sign == null ? "" : sign;
        json.putOpt("sign", sign);
        Log2.error("IRequestV2", "======> buildParamsBody " + json.toString());

        return json;
    }

    // MD5 over the sorted values joined with '&'
    protected String buildSignValueV2(List<String> rawKey) {
        // Sorting happens in place on the caller's list; the list is never empty here because both
        // callers add the timestamp, which rawKey.get(0) relies on.
        if (rawKey.size() > 1) {
            Collections.sort(rawKey, new ParamKeyComparator(this));
        }
        StringBuilder sb = new StringBuilder();
        sb.append(rawKey.get(0));
        // A sorted list ["v1","v2","t"] is joined as "v1&v2&t" before hashing.
        for (int i = 1; i < rawKey.size(); i++) {
            sb.append("&").append(rawKey.get(i));
        }
        Log2.info("BSV-2 ", sb.toString());
        try {
            MessageDigest sha1 = MessageDigest.getInstance("MD5");
            // String.getBytes() uses the platform default charset, which is UTF-8 on Android.
            sha1.update(sb.toString().getBytes());
            byte[] digestBytes = sha1.digest();
            return StringUtils.offsetBytesToString(digestBytes);
        } catch (Exception e) {
            Log2.error("IRequestV2", e.toString());
            e.printStackTrace();
        }

        return null;
    }

    public String captureScreenshot(Context context, Bundle bundle) {
        return sendGenericRequest(context, context.getResources().getString(R.string.api_capture_screenshot), bundle);
    }

    public String getInstallBlackList(Context context, Bundle bundle) {
        try {
            return sendGenericRequest(context, context.getResources().getString(R.string.api_get_install_black_list), bundle);
        } catch (Exception e) {
            e.printStackTrace();
            return "{}";
        }

    }

    public String getLogUploadObsUrl(Context context, Bundle bundle) {
        Log2.info("IRequestV2", " do getLogUploadUrl ");
        return sendGenericRequest(context, context.getResources().getString(R.string.api_client_get_log_upload_url), bundle);
    }

    /**
     * Chooses the host the same way as sendGenericRequest but issues a GET whose only added
     * parameter is tenantId from getMemId(); returns the "data" member as text, or "" when it is
     * absent.
     */
    @SneakyThrows
    public String getServiceAlertInfo(Context context, Bundle bundle) {
        if (env == null) {
            env = CloudAppEnv.PRO_CLUSTER;
        }
        String tempEnv = env.getValue();
        BehaviorTracer.getInstance().setMemberId(getMemId());
        Log2.info("IRequestV2", "getServiceAlertInfo Env " + tempEnv + ", mMemberId = " + getMemId());
        int resID = Utils.getStringResId(context, "access_url_extra_service_" + tempEnv);
        String extraService = resID == 0 ? "" : context.getResources().getString(resID);
        String appClientService = context.getResources().getString(R.string.access_app_sc);
        String requestApi = TextUtils.isEmpty(extraService) ? context.getResources().getString(R.string.access_url_extra_service_sqc) : extraService;
        requestApi = requestApi + appClientService;
        HttpRequest httpRequest = buildHttpRequest(context, requestApi, context.getString(R.string.api_get_alert_message), 5000);
        httpRequest.params.put("tenantId", getMemId());
        HttpResponse response = HttpHelper.get(httpRequest);
        checkHttpResult(response);
        JSONObject json = new JSONObject(response.content);
        Object data = json.opt("data");
        return data != null ? data.toString() : "";
    }
    public String getAvailableDevices(Context context, Bundle bundle) {
        return sendGenericRequest(context, context.getResources().getString(R.string.api_get_available_devices), bundle);
    }
    /**
     * Fills authFeature "cloudapp" and devType "android-sdk" only when absent, in the caller's
     * bundle; after the call, assembleStreamBundle receives the bundle and the parsed response,
     * and the bundle is merged into requestBundle.
     */
    @SneakyThrows
    public void openSharedDevice(Context context, Bundle bundle) {
        if (!bundle.containsKey("authFeature")) {
            bundle.putString("authFeature", "cloudapp");
        }
        if (!bundle.containsKey("devType")) {
            bundle.putString("devType", "android-sdk");
        }
        String response = sendGenericRequest(context, context.getResources().getString(R.string.api_sheared_device_openstream), bundle);
        JSONObject json = new JSONObject(response);
        json.optJSONObject("data");
        assembleStreamBundle(bundle, json);
        requestBundle.putAll(bundle);
    }

    @Override
    protected void restartAfterBusy(Context context, Bundle param) {
        // only a shared device is opened again through the share API; a start allocates anew
        if ("share".equals(param.getString("method"))) {
            openSharedDevice(context, param);
        } else {
            super.restartAfterBusy(context, param);
        }
    }

    public String getShearedDevices(Context context, Bundle bundle) {
        return sendGenericRequest(context, context.getResources().getString(R.string.api_get_sheared_devices), bundle);
    }

    public String getShareList(Context context, Bundle bundle) {
        return sendGenericRequest(context, context.getResources().getString(R.string.api_get_sharing_list), bundle);
    }

    public String getSharingDevices(Context context, Bundle bundle) {
        return sendGenericRequest(context, context.getResources().getString(R.string.api_get_sharing_devices), bundle);
    }

    public String getShareDevicesReconnect(Context context, Bundle bundle) {
        return sendGenericRequest(context, context.getResources().getString(R.string.api_share_devices_check_reconnect), bundle);
    }
    public String getDevicesShareList(Context context, Bundle bundle) {
        return sendGenericRequest(context, context.getResources().getString(R.string.api_get_devices_sharing_list), bundle);
    }

    public String createShare(Context context, Bundle bundle) {
        return sendGenericRequest(context, context.getResources().getString(R.string.api_create_share), bundle);
    }
    public String finishShare(Context context, Bundle bundle) {
        return sendGenericRequest(context, context.getResources().getString(R.string.api_finish_share), bundle);
    }

    /**
     * Uses the token-reconnect API path as the default request.
     */
    public String getPlayerLicenseVerify(Context context, Bundle eventBundle) {
        return getPlayerLicenseVerify(context, context.getString(R.string.api_check_token_reconnect), eventBundle);
    }

    /**
     * memberId falls back to getMemId() when the bundle lacks it; fkMemberId, pkg and token are
     * signed via buildParamsBodyJson, and headers come from the requestBundle field rather than
     * eventBundle; returns the response's data object as text.
     */
    @SneakyThrows
    public String getPlayerLicenseVerify(Context context, String req, Bundle eventBundle){

        Bundle localRequestBundle = eventBundle;
        Log2.info("IRequestV2","getPlayerLicenseVerify bundle "+localRequestBundle.toString());
        String memberId = localRequestBundle.getString("memberId", getMemId());
        HttpRequest httpRequest = getHttpRequestV2(context, req, 5000);
        Log.i("IRequestV2", "getPlayerLicenseVerify memberId " + memberId);
        httpRequest.params.put("fkMemberId", memberId);
        httpRequest.params.put("pkg", localRequestBundle.getString("pkgName"));
        httpRequest.params.put("token", localRequestBundle.getString("token"));
        JSONObject jsonObject = buildParamsBodyJson(httpRequest.params);
        httpRequest.body = jsonObject.toString().getBytes("UTF-8");
        httpRequest.headers = buildHeaderJson(requestBundle);
        httpRequest.params = null;

        HttpResponse response = HttpHelper.post(httpRequest);
        checkHttpResult(response);
        JSONObject json = new JSONObject(response.content);
        return json.optJSONObject("data").toString();
    }

    /**
     * Starts from buildHeader with the "ACCESS_TOKEN" argument and adds fixed JSON and UTF-8
     * headers; traceCode is copied as is, so a bundle without it yields a null value.
     */
    protected Map<String, String> buildHeaderJson(Bundle request) {
        Map<String, String> headers = buildHeader(request, "ACCESS_TOKEN");
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        headers.put("Charset", "UTF-8");

        headers.put("traceCode", request.getString("traceCode"));
        return headers;
    }
    protected HttpRequest getHttpRequestV2(Context context, String apiRequest, int timeOut) {
        return buildHttpRequest(context, getServerHostV2(context), apiRequest, timeOut);
    }

    /**
     * An empty env value is treated as PRO_CLUSTER. If the resource lookup throws, for example
     * Resources.NotFoundException when resID is 0, the sqc host set before the try is kept; an env
     * resource holding an empty string is used as it is, unlike in sendGenericRequest.
     */
    protected static String getServerHostV2(Context context) {
        if (env == null){
            env = CloudAppEnv.PRO_CLUSTER;
        }
        String cloudHost = env.getValue();
        String extraService = context.getResources().getString(R.string.access_url_extra_service_sqc);
        try {
            cloudHost = (TextUtils.isEmpty(cloudHost))?CloudAppEnv.PRO_CLUSTER.getValue():cloudHost;
            int resID = Utils.getStringResId(context, "access_url_extra_service_"+cloudHost);
            extraService = context.getResources().getString(resID);
        }catch (Exception e){
            e.getMessage();
        }
        String appClientService = context.getResources().getString(R.string.access_app_sc);
        extraService = extraService + appClientService;
        Log2.info("IRequestV2", "getHost "+extraService);
        return extraService;
    }
}
