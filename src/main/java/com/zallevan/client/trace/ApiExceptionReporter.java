/*
 * Sends a one-record exception report for a failed server API call. reportException fills one
 * shared static JSON object with environment, member, token, trace and error fields taken from the
 * caller's Bundle and its arguments, then hands it to PlayerLauncher.dispatchDetailJson. Calls
 * less than five seconds apart are dropped, and the single instance comes from getInstance.
 */
package com.zallevan.client.trace;

import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.request.RequestFactory;
import com.zallevan.client.utils.Utils;

import org.json.JSONObject;

import ixdevia.launcher.PlayerLauncher;

public class ApiExceptionReporter {

    /**
     * Time in ms of the last accepted report; its starting zero lets the first call through.
     */
    private long lastReportTime;

    /**
     * Shared by every report: each call overwrites the keys it sets and then dispatches this same
     * object.
     */
    private static final JSONObject params = new JSONObject();

    private ApiExceptionReporter() {
    }

    private static volatile ApiExceptionReporter instance;

    /**
     * Double-checked locking; the volatile field makes a fully built instance visible to other
     * threads.
     */
    public static ApiExceptionReporter getInstance() {
        if (instance == null) {
            synchronized (ApiExceptionReporter.class) {
                if (instance == null) {
                    instance = new ApiExceptionReporter();
                }
            }
        }
        return instance;
    }

    public void reportException(Bundle bundle, int code, String errorMessage, String address) {
        // report at most once every 5 seconds
        if(System.currentTimeMillis() - lastReportTime < 5*1000){
            return;
        }
        // This is set before the report is built, so a call that fails inside the try still blocks
        // reports for the next 5 seconds. For example, if a report is accepted at 10000 ms, a call
        // at 13000 ms gives 3000 < 5000 and returns.
        lastReportTime = System.currentTimeMillis();
        try{
            String  userId = bundle.getString("userId","");
            String userPhoneId = bundle.getString("userPhoneId","");
            if(TextUtils.isEmpty(userId)){
                // Without a userId in the bundle, the cached box id is sent as uuid.
                userId = com.cylara.utils.DeviceHelper.getCachedBoxId();
            }
            params.putOpt("type", "server_api");
            params.putOpt("env", RequestFactory.getCloudAppEnv().getValue());
            params.putOpt("memberId", PlayerLauncher.getInstance().getRequest().getMemId());
            params.putOpt("boxid", Utils.getSdkVersion());
            String pkgName = bundle.getString("pkgName","");
            params.putOpt("pkgName",pkgName);
            params.putOpt("access_token",bundle.getString("accessToken",""));
            params.putOpt("address",bundle.getString("address",""));
            params.putOpt("player_type",bundle.get("player_type"));
            params.putOpt("uuid", userId);
            params.putOpt("userPhoneId", userPhoneId);
            params.putOpt("original_code", code);
            params.putOpt("original_message", errorMessage);
            // The bundle's address goes under "address", while the address argument is sent as
            // "request_path".
            params.putOpt("request_path", address);
            params.putOpt("exception", true);
            params.putOpt("client_version", CloudAppClient.version());
            params.putOpt("@timestamp", System.currentTimeMillis());
            params.put("traceCode",bundle.getString("traceCode"));
            params.put("traceId",bundle.getString("traceId"));
            PlayerLauncher.getInstance().dispatchDetailJson(params);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


}
