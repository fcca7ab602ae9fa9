/*
 * Reports RTSA-to-stream events through PlayerLauncher.dispatchDetailJson, at most one per 5
 * seconds. User and connection fields from the bundle go in only when a bundle is given. The
 * common fields and the message follow in a separate try, so they are sent even if reading the
 * bundle fails. The static record is never emptied, so keys from an earlier event remain unless
 * overwritten.
 */
package com.zallevan.client.trace;

import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.request.RequestFactory;
import com.zallevan.client.utils.Utils;
import com.cylara.utils.DeviceHelper;
import com.cylara.utils.Log2;

import org.json.JSONObject;

import ixdevia.launcher.PlayerLauncher;

public class Rtsa2StreamTracer {
    private long lastUploadTime;
    private static volatile Rtsa2StreamTracer instance;
    private static final JSONObject payload = new JSONObject();

    private Rtsa2StreamTracer() {
    }

    public static Rtsa2StreamTracer getInstance() {
        if (instance == null) {
            synchronized (Rtsa2StreamTracer.class) {
                if (instance == null) {
                    instance = new Rtsa2StreamTracer();
                }
            }
        }
        return instance;
    }

    public void uploadTraceBehavior(Bundle extData, String msg) {
        // The window restarts before anything is built, so a call within 5 seconds of the last
        // accepted one is dropped even if that earlier call failed.
        if (System.currentTimeMillis() - lastUploadTime < 5000) {
            //The upload interval is 5 seconds
            return;
        } else {
            lastUploadTime = System.currentTimeMillis();
        }
        // With no bundle this block is skipped, and any user fields set by an earlier event stay
        // as they were.
        if (extData != null) {
            try {
                String userId = extData.getString("userId", "");
                String userPhoneId = extData.getString("userPhoneId", "");
                if (TextUtils.isEmpty(userId)) {
                    userId = DeviceHelper.getCachedBoxId();
                }
                String pkgName = extData.getString("pkgName", "");
                payload.putOpt("uploadPkgName", pkgName);
                payload.putOpt("access_token", extData.getString("accessToken", ""));
                payload.putOpt("address", extData.getString("address", ""));
                payload.putOpt("player_type", extData.getString("player_type", ""));
                payload.putOpt("uuid", userId);
                payload.putOpt("userPhoneId", userPhoneId);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        try {
            payload.putOpt("type", "sdk_player_rtsa2stream");
            payload.putOpt("env", RequestFactory.getCloudAppEnv().getValue());
            payload.putOpt("memberId", PlayerLauncher.getInstance().getRequest().getMemId());
            payload.putOpt("boxid", Utils.getSdkVersion());
            payload.putOpt("message",msg);
            payload.putOpt("client_version", CloudAppClient.version());
            payload.putOpt("@timestamp", System.currentTimeMillis());
            if (extData != null) {
                // put removes traceCode or traceId when the bundle lacks them, so old values are
                // not carried into this event; transferPhone defaults to false.
                payload.put("traceCode",extData.getString("traceCode"));
                payload.put("traceId",extData.getString("traceId"));
                payload.putOpt("transferPhone",extData.getBoolean("transferPhone"));
            }
            // the access token is left out of the log
            JSONObject logged = new JSONObject(payload.toString());
            logged.remove("access_token");
            Log2.info("AcsRtsa2StreamTracer", "uploadTraceBehaviorInfo "+logged.toString());
            PlayerLauncher.getInstance().dispatchDetailJson(payload);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
