package com.zallevan.client.trace;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.request.RequestFactory;
import com.zallevan.client.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import ixdevia.launcher.PlayerLauncher;

/**
 * Reports the stream requests of one launch (auto stream or open stream): each attempt with its
 * result code, message and retry count is added to the launch's list, and the list goes out as a
 * "sdk_player_stream" detail report after each attempt. resetState starts a new launch.
 */
public class StreamTracer {
    private static final StreamTracer INSTANCE = new StreamTracer();
    private JSONArray attempts = new JSONArray();

    public static StreamTracer getInstance() {
        return INSTANCE;
    }

    public synchronized void resetState() {
        attempts = new JSONArray();
    }

    public void recordAutoStream(String code, String msg, boolean success, int retry) {
        record("auto_stream", code, msg, success, retry);
    }

    public void recordOpenStream(String code, String msg, boolean success, int retry) {
        record("open_stream", code, msg, success, retry);
    }

    private synchronized void record(String api, String code, String msg, boolean success, int retry) {
        try {
            attempts.put(new JSONObject().putOpt("api", api).putOpt("code", code).putOpt("message", msg)
                    .putOpt("success", success).putOpt("retry", retry).putOpt("time", System.currentTimeMillis()));
            JSONObject payload = new JSONObject();
            payload.putOpt("type", "sdk_player_stream");
            payload.putOpt("env", RequestFactory.getCloudAppEnv().getValue());
            payload.putOpt("memberId", PlayerLauncher.getInstance().getRequest().getMemId());
            payload.putOpt("boxid", Utils.getSdkVersion());
            payload.putOpt("client_version", CloudAppClient.version());
            payload.putOpt("attempts", new JSONArray(attempts.toString()));
            payload.putOpt("@timestamp", System.currentTimeMillis());
            PlayerLauncher.getInstance().dispatchDetailJson(payload);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
