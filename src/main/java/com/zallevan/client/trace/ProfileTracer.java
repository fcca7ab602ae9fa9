/*
 * Holds a static profile record that the session starters seed with package name, user id and
 * trace code. It uploads this record, together with a profile the caller supplies, through
 * PlayerLauncher.postLaunchJson at most once per 5 seconds. The record is never emptied, so seeded
 * fields and the previous profile stay until they are overwritten.
 */
package com.zallevan.client.trace;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.request.RequestFactory;
import com.zallevan.client.utils.Utils;

import org.json.JSONObject;

import ixdevia.launcher.PlayerLauncher;

public class ProfileTracer {
    private String pkgName;
    private long lastUploadTime;
    private static volatile ProfileTracer instance;
    private static final JSONObject payload = new JSONObject();

    private ProfileTracer() {
    }

    public static ProfileTracer getInstance() {
        if (instance == null) {
            synchronized (ProfileTracer.class) {
                if (instance == null) {
                    instance = new ProfileTracer();
                }
            }
        }
        return instance;
    }

    public void setPkgName(String appPkgName) {
        pkgName = appPkgName;
    }

    public void setTraceCode(String traceCode) {
        try {
            // put, unlike putOpt, removes the key when traceCode is null, so a session without a
            // trace code does not keep the previous one.
            payload.put("traceCode", traceCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setUuid(String uid) {
        try {
            payload.putOpt("uuid", uid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * lastUploadTime is updated before the try, so a post that fails still starts the 5-second
     * window during which further calls return at once.
     */
    public void uploadProfile(JSONObject profile) {
        if (System.currentTimeMillis() - lastUploadTime < 5000) {
            return;
        } else {
            lastUploadTime = System.currentTimeMillis();
        }
        try {
            payload.putOpt("type", "strm_profile");
            payload.putOpt("env", RequestFactory.getCloudAppEnv().getValue());
            payload.putOpt("pkg", pkgName);
            payload.putOpt("boxid", Utils.getSdkVersion());
            payload.putOpt("profile", profile);
            payload.putOpt("session", CloudAppClient.share());
            payload.putOpt("@timestamp", System.currentTimeMillis());
            PlayerLauncher.getInstance().postLaunchJson(payload);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
