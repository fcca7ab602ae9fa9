/*
 * Collects a streaming SDK callback record. startStreamingTrace empties the static record and
 * fills session, device, connection and RTSA fields. uploadTrace later adds the result code,
 * message and elapsed time and dispatches the record through PlayerLauncher.dispatchStateJson.
 * uploadTrace sends at most once per 5 seconds and does not empty the record, so later uploads
 * resend the start fields. Like AcsTracer, the start also passes the package name and user id to
 * ProfileTracer.
 */
package com.zallevan.client.trace;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.request.RequestFactory;
import com.cylara.utils.DeviceHelper;
import com.cylara.utils.Log2;

import org.json.JSONObject;

import ixdevia.launcher.PlayerLauncher;

public class StreamingSdkTracer {
    private long lastUploadTime;
    private static volatile StreamingSdkTracer instance;
    private static final JSONObject payload = new JSONObject();

    private StreamingSdkTracer(){
    }
    public static StreamingSdkTracer getInstance(){
        if (instance == null){
            synchronized (StreamingSdkTracer.class){
                if (instance == null){
                    instance = new StreamingSdkTracer();
                }
            }
        }
        return instance;
    }

    private void clearPayload() {
        try {
            while (payload.keys().hasNext()) {
                payload.remove(payload.keys().next());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Reads straight from the bundle; a null bundle throws and is caught inside this method, so
     * the caller carries on.
     */
    public void setRtsaInfo(Bundle extData) {
        try {
            payload.putOpt("rtsaAppId", extData.getString("rtsaAppId"));
            payload.putOpt("rtsaRoomId", extData.getString("rtsaRoomId"));
            payload.putOpt("rtsaUserId", extData.getString("rtsaUserId"));
            payload.putOpt("ctime", extData.getLong("ctime"));
            payload.putOpt("rtsaToken", extData.getString("rtsaToken"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startStreamingTrace(Bundle extData) {
        // only the keys are logged, the bundle carries tokens
        Log2.info("AcsStreamingSdkTracer", "markStreamingStart " + (extData != null ? extData.keySet() : null));
        clearPayload();
        try {
            // Bundle.EMPTY stands in for a null bundle, so every read returns its default and
            // userId falls back to the cached box id.
            Bundle data = extData != null ? extData : Bundle.EMPTY;
            String userPhoneId =  data.getString("userPhoneId");
            String userId = data.getString("userId", "");
            if (TextUtils.isEmpty(userId)) {
                userId = DeviceHelper.getCachedBoxId();
            }
            payload.putOpt("type", "acsdemo_sdk_cb");
            payload.putOpt("env", RequestFactory.getCloudAppEnv().getValue());
            payload.putOpt("startime", System.currentTimeMillis());
            String pkgName = data.getString("pkgName", "");
            payload.putOpt("pkg", pkgName);
            ProfileTracer.getInstance().setPkgName(pkgName);
            ProfileTracer.getInstance().setUuid(userId);
            payload.putOpt("use_queue", data.getBoolean("useQueue", true));
            payload.putOpt("access_token", data.getString("accessToken", ""));
            payload.putOpt("userPhoneId",userPhoneId );
            payload.putOpt("model", Build.MODEL);
            payload.putOpt("hardware", Build.HARDWARE);
            payload.putOpt("manufacturer", Build.MANUFACTURER);
            payload.putOpt("ip", data.getString("address"));
            payload.putOpt("port", data.get("aport"));
            payload.putOpt("client_version", CloudAppClient.version());
            payload.putOpt("player_type", RequestFactory.getPlayerType().toString());
            // boxid here is the bundle's deviceId as stored, not the SDK version the other tracers
            // write.
            payload.putOpt("boxid", data.get("deviceId"));
            payload.putOpt("userId",userId);

            if(extData!=null){
                payload.putOpt("traceCode",extData.getString("traceCode"));
                payload.putOpt("traceId",extData.getString("traceId"));
                payload.putOpt("transferPhone",extData.getBoolean("transferPhone"));
            }
            // Passes the original bundle; when it is null, setRtsaInfo catches the exception
            // itself and the RTSA keys are simply not set.
            setRtsaInfo(extData);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    /**
     * The window restarts before the record is touched, so a second result within 5 seconds is
     * dropped and never sent.
     */
    public void uploadTrace(int code, String msg) {
        if (System.currentTimeMillis() - lastUploadTime < 5000) {
            //The upload interval for tracking information is 5 seconds
            return;
        } else {
            lastUploadTime = System.currentTimeMillis();
        }
        try {
            payload.putOpt("type", "acsdemo_sdk_cb");
            payload.putOpt("memberId", PlayerLauncher.getInstance().getRequest().getMemId());
            payload.putOpt("code", code);
            payload.putOpt("message", msg);
            // Elapsed time since PlayerLauncher.startTime, written as text, so a start 2,500 ms
            // earlier gives "2500ms".
            payload.putOpt("costTime", (System.currentTimeMillis() - PlayerLauncher.getInstance().startTime) + "ms");
            payload.putOpt("@timestamp", System.currentTimeMillis());


            // Trace fields from the launcher's current request bundle overwrite the ones set at
            // start; with no bundle, the start values stay.
            Bundle bundle = PlayerLauncher.getInstance().getRequestBundle();
            if(bundle != null){
                payload.putOpt("traceCode", bundle.getString("traceCode"));
                payload.putOpt("traceId", bundle.getString("traceId"));
                payload.putOpt("transferPhone",bundle.getBoolean("transferPhone"));
            }

            // Dispatch happens before logging, and the logged copy is a separate object, so
            // removing the tokens does not change what was sent.
            PlayerLauncher.getInstance().dispatchStateJson(payload);
            // tokens are left out of the log
            JSONObject logged = new JSONObject(payload.toString());
            logged.remove("access_token");
            logged.remove("rtsaToken");
            Log2.info("AcsStreamingSdkTracer", "========uploadTrace=========" + logged.toString());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
