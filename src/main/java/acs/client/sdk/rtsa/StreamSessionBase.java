/*
 * Runs one streaming session over a secure WebSocket: setup signs the user credentials and
 * connects, onOpened starts clock sync, slot authorization and the heartbeat poll, and incoming
 * frames are split into binary packets (time-sync replies, data packets, statistics) and JSON
 * actions. Each registered JSON action becomes a Handler message with a fixed code, posted to
 * workHandler, which runs on the caller's looper with this object as its callback. Outgoing input
 * samples and JSON commands go through sendBuffer or sendJson, which send only after the socket
 * has opened and return 0 or -1. Touch and key sends push forward an idle deadline that
 * isIdleTimedOut checks.
 */
package acs.client.sdk.rtsa;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.JniNative;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.media.DataCallback;
import com.cylara.utils.CryptoUtils;
import com.cylara.utils.Log2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.player.control.websocket.WsClient;

/**
 * Subclasses supply onTimeSynced and onPacketReceived; the message codes posted here (1103 to 1124
 * and 1126) reach this object's Handler.Callback.
 */
abstract class StreamSessionBase extends WsClient implements Handler.Callback {
    /**
     * Posted 10 s after setup starts connecting and removed in onOpened, so it is delivered only
     * if the socket has not opened in that time.
     */
    static final int MSG_STOP_STREAM = 1124;
    /**
     * Maps the JSON "action" value to its callback; filled once from the constructor.
     */
    final Map<String, DataCallback<JSONObject>> actionHandlers = new HashMap<>();
    Handler callerHandler;
    boolean streamOpened;
    /**
     * A heartbeat needs 26 bytes (a short and three longs); every outgoing buffer is set to
     * big-endian in the constructor and reused on each send.
     */
    final ByteBuffer heartbeatBuffer = ByteBuffer.allocate(64);
    JSONObject lastJson;
    /**
     * Uptime in ms of the last pong or of the moment the socket opened.
     */
    long lastActivityTime;
    final ByteBuffer keyBuffer = ByteBuffer.allocate(128);
    final ByteBuffer touchBuffer = ByteBuffer.allocate(256);
    final ByteBuffer reserveBuffer = ByteBuffer.allocate(128);
    final ByteBuffer sensorBuffer = ByteBuffer.allocate(256);
    //输入闲置时间（ms）
    int inputIdle;

    /**
     * Uptime in ms at which idle input counts as timed out; stays 0 until first refreshed with
     * inputIdle above 0.
     */
    private long idleDeadline;
    /**
     * Started once from onOpened, after lastActivityTime is set.
     */
    private final Runnable pollTask = new HeartbeatMonitor(this);
    Bundle setupParams;
    Handler workHandler;


    /**
     * Reports at most one timeout per idle period, because a hit also moves the deadline on.
     * Example: inputIdle 30000, last key at uptime 1000 gives deadline 31000; a check at 31500
     * returns true and sets 61500. With inputIdle 0 or less it always returns false.
     */
    final boolean isIdleTimedOut() {
        if (inputIdle > 0) {
            long t = SystemClock.uptimeMillis();
            if (t >= idleDeadline) {
                refreshIdleDeadline();
                return true;
            }
        }
        return false;
    }

    private void refreshIdleDeadline() {
        if (inputIdle > 0) {
            idleDeadline = SystemClock.uptimeMillis() + inputIdle;
        }
    }

    /**
     * Before setup workHandler is null, so only the value is stored and no check is scheduled.
     * Otherwise any pending check is dropped first, so calling this twice leaves a single
     * scheduled check.
     */
    final void setInputIdle(final int idle) {
        this.inputIdle = idle;
        Log2.info(tag, "inputIdle = " + inputIdle);
        if (workHandler != null) {
            workHandler.removeMessages(MSG_IDLE_TIMEOUT_CHECK);
            if (inputIdle > 0) {
                refreshIdleDeadline();
                // arg1 carries the idle length; the first check is delivered one second later.
                Message msg = Message.obtain(null, MSG_IDLE_TIMEOUT_CHECK, inputIdle, 0);
                workHandler.sendMessageDelayed(msg, 1000);
            }
        }
    }

    /**
     * Joins sdk_ver, t, userId, token and rtsaUserId with "&" in that fixed order, appends a
     * constant suffix and returns the MD5 digest; a missing key is concatenated as the text
     * "null".
     */
    static String buildSignature(final Map<String, String> params) {
        String sdkVer = params.get("sdk_ver");
        String time = params.get("t");
        String userId = params.get("userId");
        String token = params.get("token");
        String rtsaUserId = params.get("rtsaUserId");
        String sig = sdkVer + "&" + time + "&" + userId + "&" + token + "&" + rtsaUserId + "&SIGN_SALT";
        return CryptoUtils.md5(sig);
    }

    /**
     * The action handlers are registered here, before any subclass constructor has run.
     */
    StreamSessionBase(String name) {
        super(name);
        registerActionHandlers();
        heartbeatBuffer.order(ByteOrder.BIG_ENDIAN);
        keyBuffer.order(ByteOrder.BIG_ENDIAN);
        touchBuffer.order(ByteOrder.BIG_ENDIAN);
        reserveBuffer.order(ByteOrder.BIG_ENDIAN);
        sensorBuffer.order(ByteOrder.BIG_ENDIAN);
    }

    @Override
    protected void onBinaryMessage(ByteBuffer data) {
        // Reads advance the incoming buffer's position, so the type short must be read first and
        // the body fields in order.
        data.order(ByteOrder.BIG_ENDIAN);
        int type = data.getShort();
        // Types other than 16, 3 and 20 are ignored.
        if (type == 16) {
            // 时间同步应答
            long clientTime0 = data.getLong();
            long serverTime = data.getLong();
            long clientTime1 = data.getLong();
            // Only the first three accepted replies are sync samples; the average of each is applied,
            // and another sample is asked for while more are wanted.
            if (ClockSync.count < ClockSync.rttSamples.length) {
                // The return value says whether another sample is wanted; the synced time is
                // pushed to the native clock and to the subclass after every sample.
                boolean more = ClockSync.addSample(clientTime0, serverTime, clientTime1);
                Clock.nativeSyncNtpTime(ClockSync.getSyncedTime());
                onTimeSynced(ClockSync.getSyncedTime());
                if (more) {
                    sendHeartbeat();
                }
            }
        } else if (type == 3) {
            // 二进制消息包
            StreamMessages.BinaryPacket packet = new StreamMessages.BinaryPacket().decode(data);
            onPacketReceived(packet);
        } else if (type == 20) {
            // 统计数据
            SessionStatsHolder.SessionStats reader = new SessionStatsHolder.SessionStats();
            // A fresh reader parses the body, and its values are copied into the shared stats
            // instance.
            SessionStatsHolder.instance().copyFrom(reader.readFrom(data));
        }
    }

    /**
     * Writes type 16, the local time and two zero longs, then flips so 26 bytes are sent. clear
     * and flip are called through Buffer so the calls bind to Buffer's methods and not to the
     * ByteBuffer overrides added in Java 9.
     */
    void sendHeartbeat() {
        ((Buffer) heartbeatBuffer).clear();
        heartbeatBuffer.putShort((short) 16);
        heartbeatBuffer.putLong(ClockSync.getLocalTime());
        heartbeatBuffer.putLong(0);
        heartbeatBuffer.putLong(0);
        ((Buffer) heartbeatBuffer).flip();
        sendBuffer(heartbeatBuffer);
    }

    /**
     * Any exception, including a null handler, is logged and swallowed, so no connection attempt
     * or timeout is started.
     */
    void setup(final Bundle config, final Handler handler) {
        try {
            this.callerHandler = handler;
            // Shares the caller's looper, so posted messages and the timeout run on the caller's
            // thread.
            this.workHandler = new Handler(callerHandler.getLooper(), this);
            this.setupParams = new Bundle(config);
            this.streamOpened = false;
            KeyStore keyStore = JniNative.getKeyStore();
            String keyPass = "KEYSTORE_PASSWORD";
            setKeyStore(keyStore, keyPass);
            Map<String, String> params = new HashMap<>();
            params.put("sdk_ver", String.valueOf(2));
            params.put("userId", config.getString("userId"));
            params.put("token", config.getString("token"));
            params.put("rtsaUserId", config.getString("rtsaUserId"));
            params.put("t", String.valueOf(System.currentTimeMillis()));
            // Computed from the entries already in the map; "sign" itself is not part of the
            // digest.
            params.put("sign", buildSignature(params));

            // Paired with wsConnEnd set in onOpened to time the connection.
            SessionStatsHolder.instance().wsConnStart = ClockSync.getLocalTime();
            AcsConfigEx.AcsCfgNetwork network = AcsConfigEx.getNetwork();
            String host = network.address;
            int port = network.audioExternalPort;
            int timeoutMs = 10000;
            // Armed before connect so even a connect call that never opens is timed out.
            workHandler.sendEmptyMessageDelayed(MSG_STOP_STREAM, timeoutMs);
            String uri = "wss://" + host + ":" + port + "/setup";
            connect(uri, params);
        } catch (Exception e) {
            Log2.error(tag, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    protected void onJsonMessage(JSONObject json) {
        try {
            Log2.info(tag, "onMessage:" + json);
            // A message without "action" throws and is logged; an unknown action is ignored.
            DataCallback<JSONObject> handler = actionHandlers.get(json.getString("action"));
            if (handler != null) {
                handler.onData(json);
            }
        } catch (Exception e) {
            Log2.error(tag, e.toString());
            e.printStackTrace();
        }
    }

    final int runTask(String key, String value, int param) {
        return new SessionTask(this, key, value).execute(param);
    }

    /**
     * Returns -1 without sending while the socket is not open.
     */
    int sendBuffer(final ByteBuffer data) {
        int err = -1;
        if (streamOpened) {
            try {
                send(data);
                err = 0;
            } catch (Exception e) {
                Log2.error(tag, e.toString());
                e.printStackTrace();
                // A send failure is treated as a dropped connection with WebSocket close code 1006
                // (abnormal closure).
                onDisconnected(1006, "dropline");
            }
        }
        return err;
    }

    /**
     * Sensor samples do not refresh the idle deadline, so only touch and key input counts as
     * activity.
     */
    final int sendSensor(final AcsInput.SensorSample sample) {
        ((Buffer) sensorBuffer).clear();
        sample.serialize(sensorBuffer);
        return sendBuffer(sensorBuffer);
    }

    final int sendTouch(final AcsInput.TouchSample sample) {
        refreshIdleDeadline();
        ((Buffer) touchBuffer).clear();
        sample.serialize(touchBuffer);
        return sendBuffer(touchBuffer);
    }

    final int sendKey(final AcsInput.KeySample sample) {
        refreshIdleDeadline();
        ((Buffer) keyBuffer).clear();
        sample.serialize(keyBuffer);
        return sendBuffer(keyBuffer);
    }

    /**
     * Same contract as sendBuffer, but the text is logged before sending.
     */
    int sendJson(final JSONObject json) {
        int err = -1;
        if (streamOpened) {
            try {
                String text = json.toString();
                Log2.info(tag, text);
                send(text);
                err = 0;
            } catch (Exception e) {
                Log2.error(tag, e.toString());
                e.printStackTrace();
                onDisconnected(1006, "dropline");
            }
        }
        return err;
    }

    void sendExtendEvent(final JSONObject event) {
        JSONObject extend = StreamMessages.extendMessage(event);
        sendJson(extend);
    }

    void sendAudioFormatInfo(final MediaInfo mediaInfo) {
        JSONObject audioFormat = StreamMessages.audioFormatMessage(mediaInfo);
        sendJson(audioFormat);
    }

    /**
     * Unlike the other format senders, this one and sendCameraFormat hand back the send result.
     */
    int sendMicrophoneFormat(final MediaInfo format) {
        JSONObject microphoneOpen = StreamMessages.microphoneOpenMessage(format);
        return sendJson(microphoneOpen);
    }

    void sendVideoFormatInfo(final MediaInfo format, int vencType, String vencToken) {
        JSONObject videoFormat = StreamMessages.videoFormatMessage(format, vencType, vencToken);
        sendJson(videoFormat);
    }

    void sendPauseStreaming(boolean paused) {
        JSONObject pause = StreamMessages.pauseMessage(paused);
        sendJson(pause);
    }

    int sendCameraFormat(int cameraId, final MediaInfo format) {
        JSONObject cameraOpen = StreamMessages.cameraOpenMessage(cameraId, format);
        return sendJson(cameraOpen);
    }

    void sendStopStreamingWithError(int code, final String message) {
        JSONObject stopStreaming = StreamMessages.stopStreamingMessage(code, message);
        sendJson(stopStreaming);
    }

    @Override
    public void onPong() {
        // Any pong counts as proof the link is alive.
        lastActivityTime = SystemClock.uptimeMillis();
    }

    @Override
    protected void onOpened() {
        // Must be set before the sends below, or sendBuffer and sendJson would drop them.
        this.streamOpened = true;
        SessionStatsHolder.instance().wsConnEnd = ClockSync.getLocalTime();
        // Cancels the connection timeout armed in setup.
        workHandler.removeMessages(MSG_STOP_STREAM);
        // Cleared before the heartbeat so the new sync round starts counting samples from zero.
        ClockSync.reset();
        sendHeartbeat();
        sendSlotAuth();
        lastActivityTime = SystemClock.uptimeMillis();
        pollTask.run();
    }

    abstract void onTimeSynced(long ntpTime);

    void sendForceIframe() {
        JSONObject forceIframe = StreamMessages.forceIframeMessage();
        sendJson(forceIframe);
    }

    void sendStartStreamingNow() {
        JSONObject startStreaming = StreamMessages.startStreamingMessage();
        sendJson(startStreaming);
    }

    void sendSlotAuth() {
        Slot slot = com.cylara.acsdk.adapter.PlayerFeature.getInstance().getSlotInfo();
        int frameAspect = com.cylara.acsdk.adapter.PlayerConfig.getFrameAspect();
        JSONObject auth = StreamMessages.authMessage(slot, frameAspect);
        sendJson(auth);
    }

    /**
     * Needs setup to have created workHandler.
     */
    final void postMessage(final Message msg) {
        workHandler.sendMessage(msg);
    }

    /**
     * Each action posts its JSON as the message object with a fixed code: _auth 1103, _audioFormat
     * 1104, _videoFormat 1105, displayFormat 1106, _startStreaming 1109, stopStreaming 1112,
     * exitConfirm 1114, microphoneOpen 1116 to microphoneClose 1118, cameraOpen 1119 to
     * cameraIframe 1122, extend 1123.
     */
    void registerActionHandlers() {
        actionHandlers.put("_auth", json -> StreamSessionBase.this.sendAuth(json));
        actionHandlers.put("_audioFormat", json -> StreamSessionBase.this.sendAudioFormat(json));
        actionHandlers.put("_videoFormat", json -> StreamSessionBase.this.sendVideoFormat(json));
        actionHandlers.put("displayFormat", json -> StreamSessionBase.this.sendDisplayFormat(json));
        actionHandlers.put("_startStreaming", json -> StreamSessionBase.this.sendStartStreaming(json));
        actionHandlers.put("stopStreaming", json -> StreamSessionBase.this.sendStopStreaming(json));
        actionHandlers.put("extend", json -> StreamSessionBase.this.sendExtend(json));
        actionHandlers.put("exitConfirm", json -> StreamSessionBase.this.sendExitConfirm(json));
        actionHandlers.put("microphoneOpen", json -> StreamSessionBase.this.sendMicrophoneOpen(json));
        actionHandlers.put("microphoneStart", json -> StreamSessionBase.this.sendMicrophoneStart(json));
        actionHandlers.put("microphoneClose", json -> StreamSessionBase.this.sendMicrophoneClose(json));
        actionHandlers.put("cameraOpen", json -> StreamSessionBase.this.sendCameraOpen(json));
        actionHandlers.put("cameraStart", json -> StreamSessionBase.this.sendCameraStart(json));
        actionHandlers.put("cameraClose", json -> StreamSessionBase.this.sendCameraClose(json));
        actionHandlers.put("cameraIframe", json -> StreamSessionBase.this.sendCameraIframe(json));
    }

    /**
     * Delivered a second after setInputIdle schedules it.
     */
    static final int MSG_IDLE_TIMEOUT_CHECK = 1126;

    abstract void onPacketReceived(StreamMessages.BinaryPacket packet);

    /**
     * These posts only queue the message, so the JSON is handled later on the looper thread, not
     * on the socket callback.
     */
    private void sendCameraIframe(final JSONObject event) {
        this.postMessage(Message.obtain(null, 1122, event));
    }

    private void sendCameraClose(final JSONObject event) {
        this.postMessage(Message.obtain(null, 1121, event));
    }

    private void sendExtend(final JSONObject event) {
        this.postMessage(Message.obtain(null, 1123, event));
    }

    private void sendMicrophoneOpen(final JSONObject event) {
        this.postMessage(Message.obtain(null, 1116, event));
    }

    private void sendCameraOpen(final JSONObject event) {
        this.postMessage(Message.obtain(null, 1119, event));
    }

    private void sendStartStreaming(final JSONObject event) {
        this.postMessage(Message.obtain(null, 1109, event));
    }

    private void sendVideoFormat(final JSONObject event) {
        this.postMessage(Message.obtain(null, 1105, event));
    }

    private void sendAudioFormat(final JSONObject event) {
        this.postMessage(Message.obtain(null, 1104, event));
    }

    private void sendMicrophoneClose(final JSONObject event) {
        this.postMessage(Message.obtain(null, 1118, event));
    }

    private void sendStopStreaming(final JSONObject event) {
        this.postMessage(Message.obtain(null, 1112, event));
    }

    private void sendDisplayFormat(final JSONObject event) {
        this.postMessage(Message.obtain(null, 1106, event));
    }

    private void sendMicrophoneStart(final JSONObject event) {
        this.postMessage(Message.obtain(null, 1117, event));
    }

    private void sendExitConfirm(final JSONObject event) {
        this.postMessage(Message.obtain(null, 1114, event));
    }

    private void sendCameraStart(final JSONObject event) {
        this.postMessage(Message.obtain(null, 1120, event));
    }

    private void sendAuth(final JSONObject event) {
        this.postMessage(Message.obtain(null, 1103, event));
    }

}
