/*
 * Sends one-off behaviour and service-alert events through PlayerLauncher.dispatchDetailJson,
 * rebuilding a shared static JSON object for each event. Both upload methods share one
 * lastUploadTime, so any upload of either kind that comes within 5 seconds of the last accepted
 * one is dropped, not queued. Alerts use the memberId held on the singleton, while behaviour
 * events read the member id from PlayerLauncher's current request.
 */
package com.zallevan.client.trace;

import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.request.RequestFactory;
import com.zallevan.client.utils.Utils;
import com.cylara.utils.DeviceHelper;

import org.json.JSONObject;

import ixdevia.launcher.PlayerLauncher;

public class BehaviorTracer {
    /**
     * Starts at 0, so the first upload always passes. It is set before the payload is built, so an
     * upload that then fails still blocks the next 5 seconds.
     */
    private long lastUploadTime;
    private static volatile BehaviorTracer instance;
    /**
     * The payload is cleared at the start of each upload, so fields from one event are not sent
     * with the next.
     */
    private static final JSONObject payload = new JSONObject();
    /**
     * Read only by uploadServiceAlert; it is null until setMemberId is called, and putOpt then
     * leaves memberId out.
     */
    private String memberId;
    private BehaviorTracer(){
    }
    public static BehaviorTracer getInstance(){
        if (instance == null){
            synchronized (BehaviorTracer.class){
                if (instance == null){
                    instance = new BehaviorTracer();
                }
            }
        }
        return instance;
    }

    public void setMemberId(String id) {
        memberId = id;
    }

    private static void clearPayload() {
        // A fresh key iterator is taken on every pass, as in AcsTracer.clearPayload.
        while (payload.keys().hasNext()) {
            payload.remove(payload.keys().next());
        }
    }

    public void uploadServiceAlert(String message, Bundle extData) {
        // If an upload is accepted at t=10,000 ms, a call at 13,000 returns at once and a call at
        // 15,000 goes through.
        if (System.currentTimeMillis() - lastUploadTime < 5000) {
            return;
        } else {
            lastUploadTime = System.currentTimeMillis();
        }
        try {
            clearPayload();
            payload.putOpt("type", "service_info_alert");
            payload.putOpt("env", RequestFactory.getCloudAppEnv().getValue());
            payload.putOpt("memberId", memberId);
            payload.putOpt("boxid", Utils.getSdkVersion());
            payload.putOpt("message", message);
            payload.putOpt("client_version", CloudAppClient.version());
            payload.putOpt("@timestamp", System.currentTimeMillis());

            // Trace fields are added only when a bundle is given; putOpt drops a null traceCode or
            // traceId.
            if(extData!=null){
                payload.putOpt("traceCode",extData.getString("traceCode"));
                payload.putOpt("traceId",extData.getString("traceId"));
            }
            PlayerLauncher.getInstance().dispatchDetailJson(payload);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void uploadBehavior(Bundle extData, String msg, String costTime) {
        if (System.currentTimeMillis() - lastUploadTime < 5000) {
            //The upload interval is 5 seconds
            return;
        } else {
            lastUploadTime = System.currentTimeMillis();
        }
        try {
            clearPayload();
            // A null bundle throws here, before any field is set; the catch prints it and nothing
            // is dispatched, though the 5-second window has already restarted.
            String userId = extData.getString("userId", "");
            String userPhoneId = extData.getString("userPhoneId", "");
            if (TextUtils.isEmpty(userId)) {
                userId = DeviceHelper.getCachedBoxId();
            }
            payload.putOpt("type", "sdk_player_behavior_info");
            payload.putOpt("env", RequestFactory.getCloudAppEnv().getValue());
            payload.putOpt("memberId", PlayerLauncher.getInstance().getRequest().getMemId());
            payload.putOpt("boxid", Utils.getSdkVersion());
            String pkgName = extData.getString("pkgName", "");
            payload.putOpt("uploadPkgName", pkgName);
            payload.putOpt("access_token", extData.getString("accessToken", ""));
            payload.putOpt("address", extData.getString("address", ""));
            // Copies player_type with whatever type the bundle stored, whereas StreamingSdkTracer
            // takes it from RequestFactory.
            payload.putOpt("player_type", extData.get("player_type"));
            payload.putOpt("uuid", userId);
            payload.putOpt("userPhoneId", userPhoneId);
            payload.putOpt("message",msg);
            payload.putOpt("cost_time", costTime);
            payload.putOpt("client_version", CloudAppClient.version());
            payload.putOpt("@timestamp", System.currentTimeMillis());
            if(extData!=null){
                payload.putOpt("traceCode",extData.getString("traceCode"));
                payload.putOpt("traceId",extData.getString("traceId"));
            }
            PlayerLauncher.getInstance().dispatchDetailJson(payload);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
