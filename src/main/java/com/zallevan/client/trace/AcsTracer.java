/*
 * Builds one streaming-session record in a static JSON object that every call on the singleton
 * shares, and sends it when the session ends. startTrace must run first. It empties the record,
 * fills identity, device and build fields, and passes the package name, user id and trace code to
 * ProfileTracer. The setters and record methods then add or overwrite keys as the session moves
 * through queueing, pausing, resuming and playing. endTrace adds the exit fields and the duration,
 * then hands the record to PlayerLauncher.dispatchStateJson; the record is not emptied after
 * sending, only by the next startTrace.
 */
package com.zallevan.client.trace;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.request.RequestFactory;
import com.zallevan.client.utils.Utils;
import com.cylara.utils.DeviceHelper;
import com.cylara.utils.Log2;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import ixdevia.launcher.PlayerLauncher;

public class AcsTracer {
    /**
     * Static and never replaced, so every call writes into one record; keys from an earlier
     * session stay until startTrace clears them.
     */
    private static final JSONObject payload = new JSONObject();
    /**
     * SimpleDateFormat is not thread-safe, so formatNow locks on this instance around each format;
     * the time part comes out like 14:03:07:125, with milliseconds after a colon.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
    private static volatile AcsTracer instance;

    private AcsTracer() {
    }

    /**
     * Double-checked creation: the volatile field lets other threads see a fully built instance,
     * and the lock makes sure only one is ever made.
     */
    public static AcsTracer getInstance() {
        if (instance == null) {
            synchronized (AcsTracer.class) {
                if (instance == null) {
                    instance = new AcsTracer();
                }
            }
        }
        return instance;
    }

    private void clearPayload() {
        try {
            // Takes a new key iterator after each removal instead of removing while advancing one
            // iterator, so no iterator is stepped over a map that has just changed; the loop ends
            // when no key is left.
            while (payload.keys().hasNext()) {
                payload.remove(payload.keys().next());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private String formatNow() {
        synchronized (timeFormat) {
            return timeFormat.format(new Date());
        }
    }

    /**
     * Stamps the send time in epoch milliseconds just before dispatch, so each send carries its
     * own time separate from startime. If the stamp fails, the error is printed and the record is
     * still dispatched.
     */
    private void send() {
        try {
            payload.putOpt("@timestamp", System.currentTimeMillis());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        PlayerLauncher.getInstance().dispatchStateJson(payload);
    }

    /**
     * A null bundle throws on the first getString; the catch prints it, and the record stays empty
     * because clearPayload has already run.
     */
    public void startTrace(Bundle extData) {
        // only the keys are logged, the bundle carries tokens
        Log2.info("AcsTracer", "markStart " + (extData != null ? extData.keySet() : null));
        clearPayload();
        try {
            String userId = extData.getString("userId", "");
            // An empty or missing userId falls back to the cached box id. The same value is shared
            // with ProfileTracer.
            if (TextUtils.isEmpty(userId)) {
                userId = DeviceHelper.getCachedBoxId();
            }
            String traceCode = extData.getString("traceCode");
            payload.putOpt("type", "strm_session_stats");
            payload.putOpt("env", RequestFactory.getCloudAppEnv().getValue());
            payload.putOpt("startime", System.currentTimeMillis());
            String pkgName = extData.getString("pkgName", "");
            payload.putOpt("pkg", pkgName);
            ProfileTracer.getInstance().setPkgName(pkgName);
            ProfileTracer.getInstance().setUuid(userId);
            ProfileTracer.getInstance().setTraceCode(traceCode);
            // boxid starts as empty text; recordPlaying later replaces it with
            // Utils.getSdkVersion().
            payload.putOpt("boxid", "");
            payload.putOpt("use_queue", extData.getBoolean("useQueue", true));
            payload.putOpt("access_token", extData.getString("accessToken", ""));
            payload.putOpt("uuid", userId);
            // putOpt skips null values, so a missing userPhoneId or traceCode leaves that key out
            // instead of storing null.
            payload.putOpt("userPhoneId", extData.getString("userPhoneId"));
            payload.putOpt("model", Build.MODEL);
            payload.putOpt("hardware", Build.HARDWARE);
            payload.putOpt("manufacturer", Build.MANUFACTURER);
            payload.putOpt("client_version", CloudAppClient.version());
            payload.putOpt("player_type", RequestFactory.getPlayerType().toString());
            // success stays false unless recordPlaying runs before endTrace, so a session that
            // never reaches playback is sent with success false.
            payload.putOpt("success", false);
            payload.putOpt("traceCode", traceCode);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void setRequestPath(String requestPath) {
        try {
            payload.putOpt("request_path", requestPath);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Keeps the URL from its first "t=" to the end, so "a=1&t=abc&b=2" gives "t=abc&b=2". With no
     * "t=", or with an empty string, the fixed text is stored instead. A null URL throws at
     * indexOf and is caught, leaving request_params unchanged.
     */
    public void setRequestParams(String urlApi) {
        try {
            int start = urlApi.indexOf("t=");
            if (TextUtils.isEmpty(urlApi) || -1 == start) {
                payload.putOpt("request_params", " t not found or url is empty");
            } else {
                payload.putOpt("request_params", urlApi.substring(start));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void setOriginalMessage(String originalMessage) {
        try {
            payload.putOpt("original_message", originalMessage);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void setOriginalCode(String originalCode) {
        try {
            payload.putOpt("original_code", originalCode);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    /**
     * Each constant carries the lowercase text that setLastStatus writes as last_status; the
     * constant's name itself is never sent.
     */
    public enum QueueTraceStatus {
        START("start"),
        QUEUING("queuing"),
        QUEUE_TURN("queue_turn"),
        QUIT_QUEUE("quit_queue"),
        STREAMING("streaming");

        private String value;
        QueueTraceStatus(String value) {
            this.value = value;
        }
    }

    /**
     * Each call appends three single-key objects (flow, formatted time, epoch millis) to
     * resume_streaming, not one object with three keys, so two resumes give six entries. The array
     * is created on first use and lasts until startTrace clears the record.
     */
    public void recordResume(int flow) {
        try {
            JSONArray arr = payload.optJSONArray("resume_streaming");
            if (arr == null) {
                arr = new JSONArray();
                payload.putOpt("resume_streaming", arr);
            }
            arr.put(new JSONObject().putOpt("resumeFlow", flow));
            arr.put(new JSONObject().putOpt("resume_time", formatNow()));
            arr.put(new JSONObject().putOpt("resumeTime", System.currentTimeMillis()));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Same layout as recordResume under pause_streaming: each pause adds three entries, in the
     * order flow, text time, millis.
     */
    public void recordPause(int flow) {
        try {
            JSONArray arr = payload.optJSONArray("pause_streaming");
            if (arr == null) {
                arr = new JSONArray();
                payload.putOpt("pause_streaming", arr);
            }
            arr.put(new JSONObject().putOpt("pauseFlow", flow));
            arr.put(new JSONObject().putOpt("pause_time", formatNow()));
            arr.put(new JSONObject().putOpt("pauseTime", System.currentTimeMillis()));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void recordRefusedTurn() {
        try {
            payload.putOpt("refusedTurn", formatNow());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * playingTime is the start mark that endTrace uses for duration, and success becomes true
     * here; calling this again moves the mark to the later time.
     */
    public void recordPlaying() {
        try {
            payload.putOpt("playing_time", formatNow());
            payload.putOpt("playingTime", System.currentTimeMillis());
            payload.putOpt("success", true);
            payload.putOpt("boxid", Utils.getSdkVersion());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void setQueueToken(Bundle extData) {
        try {
            payload.putOpt("queue_token", extData.getString("queueToken", ""));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void setTrackId(int trackId) {
        try {
            payload.putOpt("track_id", trackId);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void recordQueueTurn() {
        try {
            payload.putOpt("queueTurn", formatNow());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLastStatus(QueueTraceStatus status) {
        try {
            payload.putOpt("last_status", status.value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setHangUpResult(boolean success) {
        try {
            payload.putOpt("hangUpTimeResult", success);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void setHangUpTime(int time) {
        try {
            payload.putOpt("hangUpTime", time);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void setIdleTime(int time) {
        try {
            payload.putOpt("idleTime", time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats width and height as text, so 1920 and 1080 give "1920x1080"; setResolutionApi writes
     * the same form under resolutionAPI.
     */
    public void setResolution(int resolutionW, int resolutionH) {
        try {
            String txt = String.format("%sx%s", resolutionW, resolutionH);
            payload.putOpt("resolution", txt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setResolutionApi(int resolutionW, int resolutionH) {
        try {
            String txt = String.format("%sx%s", resolutionW, resolutionH);
            payload.putOpt("resolutionAPI", txt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bundle.get returns the value with whatever type was stored, so these JSON fields keep that
     * type; an absent key yields null and putOpt leaves it out. A null bundle throws and is
     * caught.
     */
    public void setAutoStreamInfo(Bundle streamInfo) {
        try {
            payload.putOpt("autoStreamBoxId", streamInfo.get("deviceId"));
            payload.putOpt("ip", streamInfo.get("address"));
            payload.putOpt("port", streamInfo.get("aport"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setRtsaErrorMessage(String errorMessage) {
        try {
            payload.putOpt("rtsa_err_msg", errorMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getLong returns 0 when ctime is missing, so ctime is written for any non-null bundle, while
     * missing strings are skipped by putOpt.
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

    public void recordJoinQueue() {
        try {
            payload.putOpt("joinQueue", formatNow());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void recordCheckQueueTime() {
        try {
            payload.putOpt("checkQueueToken", formatNow());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * exception is false only for codes 5021006, 5021007 and 5021008, and true for any other code.
     */
    public void endTrace(int code, String msg) {
        try {
            payload.putOpt("exittime", System.currentTimeMillis());
            payload.putOpt("result_code", code);
            payload.putOpt("result_message", msg);
            payload.putOpt("exception",
                    !(5021008 == code || 5021007 == code || 5021006 == code)
            );
            // Duration is in whole seconds since recordPlaying, so a mark set 95,400 ms earlier
            // gives 95; with no mark it is 0. Removing playingTime keeps the raw mark out of the
            // sent record, so a second endTrace reports 0.
            long playTime = payload.optLong("playingTime", 0);
            payload.remove("playingTime");
            int duration = 0;
            if (playTime > 0) {
                // 使用playingTime计算
                duration = (int) ((System.currentTimeMillis() - playTime) / 1000);
            }
            payload.putOpt("duration", duration);
            // send adds @timestamp and dispatches; the record is kept afterwards.
            send();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
