/*
 * Reports token-cache events with user, connection and RTSA fields through
 * PlayerLauncher.dispatchDetailJson, at most one per 5 seconds. Every field comes from the
 * caller's bundle, which must be non-null: a null bundle throws on the first read, the catch
 * prints it, and nothing is sent. The static record is never emptied, so where putOpt is used,
 * keys that a later bundle lacks keep their earlier values.
 */
package com.zallevan.client.trace;

import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.request.RequestFactory;
import com.cylara.utils.DeviceHelper;

import org.json.JSONObject;

import ixdevia.launcher.PlayerLauncher;

public class TokenCacheTracer {
    private long lastUploadTime;
    private static volatile TokenCacheTracer instance;
    private static final JSONObject payload = new JSONObject();

    private TokenCacheTracer(){
    }
    public static TokenCacheTracer getInstance(){
        if (instance == null){
            synchronized (TokenCacheTracer.class){
                if (instance == null){
                    instance = new TokenCacheTracer();
                }
            }
        }
        return instance;
    }
    /**
     * Called from uploadTokenCache just before dispatch, so RTSA fields from the same bundle go in
     * the same send; a missing ctime is written as 0.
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

    public void uploadTokenCache(Bundle extData,String msg,String costTime) {
        // The window restarts before the bundle is read, so an accepted call at t=0 blocks every
        // call until t=5,000 ms, whether or not it succeeded.
        if (System.currentTimeMillis() - lastUploadTime < 5000) {
            //The upload interval is 5 seconds
            return;
        } else {
            lastUploadTime = System.currentTimeMillis();
        }
        try {
            String userId = extData.getString("userId", "");
            String userPhoneId = extData.getString("userPhoneId", "");
            if (TextUtils.isEmpty(userId)) {
                userId = DeviceHelper.getCachedBoxId();
            }
            payload.putOpt("type", "sdk_player_token_cache");
            payload.putOpt("env", RequestFactory.getCloudAppEnv().getValue());
            payload.putOpt("memberId", PlayerLauncher.getInstance().getRequest().getMemId());
            String pkgName = extData.getString("pkgName", "");
            payload.putOpt("uploadPkgName", pkgName);
            payload.putOpt("access_token", extData.getString("accessToken", ""));
            payload.putOpt("address", extData.getString("address", ""));
            payload.putOpt("uuid", userId);
            payload.putOpt("userPhoneId", userPhoneId);
            payload.putOpt("message",msg);
            payload.putOpt("cost_time", costTime);
            payload.putOpt("client_version", CloudAppClient.version());
            payload.putOpt("@timestamp", System.currentTimeMillis());
            // ip repeats address but with no default, so putOpt skips ip when address is missing,
            // while address itself becomes empty text.
            payload.putOpt("ip", extData.getString("address"));
            payload.putOpt("port", extData.get("aport"));
            payload.putOpt("player_type", RequestFactory.getPlayerType().toString());
            payload.putOpt("boxid", extData.get("deviceId"));
            payload.putOpt("transferPhone",extData.getBoolean("transferPhone"));
            // put removes traceCode and traceId when the bundle lacks them, unlike the putOpt
            // fields above, which keep earlier values.
            payload.put("traceCode",extData.getString("traceCode"));
            payload.put("traceId",extData.getString("traceId"));
            setRtsaInfo(extData);
            PlayerLauncher.getInstance().dispatchDetailJson(payload);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
