/*
 * Consumer streaming session that turns work-handler messages into engine calls and reports for
 * the caller. handleMessage dispatches each message code. The info handlers parse the "data"
 * object, fill localInfo or remoteInfo and set up the matching track; startStreaming runs once
 * both audio and video are ready. Status, code and error reports go through sendEvent and
 * postPlayerArgs as message 1115, which calls callback.onStatus on the work thread. Teardown
 * queues 1101 (cleanupRoom) before 1108 (stopOnce), and the terminated flag lets status 14 go out
 * only once per start.
 */
package acs.client.sdk.rtsa;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.huawei.rtsa.HRTSAEngineParam;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.adapter.PlayerConfig;
import com.cylara.acsdk.core.AcsCore;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.FilterManager;
import com.cylara.utils.AppInitializer;
import com.cylara.utils.CryptoUtils;
import com.cylara.utils.Log2;
import com.cylara.utils.MainThreadRunner;
import com.sq.sdk.zennorio.R;

import org.json.JSONObject;

/**
 * Consumer-side streaming session.
 */
final class StreamConsumer extends StreamSession {
    /**
     * Reset in start, then marked by onLocalInfoReceived and onRemoteInfoReceived when their
     * responses are accepted.
     */
    final StatusCounter statsCollector;
    /**
     * Holds the room; handleMessage cases call its start and stop methods before the track
     * methods.
     */
    private final RtsaRoomListener rtsaEngine = new RtsaRoomListener(this);
    /**
     * Filled by message 1104 with peer 1; getInfo(1) returns it.
     */
    private final MediaInfo localInfo = new MediaInfo();
    /**
     * Filled by message 1105 with peer 2; getInfo returns it for every peer other than 1.
     */
    private final MediaInfo remoteInfo = new MediaInfo();
    /**
     * Set by stopOnce and cleared by start, so a second 1108 in the same run does nothing.
     */
    private boolean terminated;
    final BitrateAdapter mediaCallbacks;
    final FileDownloadManager fileDownloader;

    /**
     * The adapter and download listener get this session, and MediaProfiles is initialised before
     * any producer response can load a profile.
     */
    StreamConsumer() {
        super("Consumer");
        statsCollector = new StatusCounter();
        mediaCallbacks = new ConsumerBitrateListener(this);
        fileDownloader = new DownloadNotifier(this);
        MediaProfiles.init();
    }

    /**
     * PlayerBridge.stop calls this on the stopping thread, which may hold the player daemon's lock,
     * so it runs at once rather than waiting for the work thread as terminateSession does.
     */
    void cleanup() {
        cleanupRoom();
    }

    /**
     * Message 1126 repeats every second while streamOpened holds. The copy is needed because the
     * handler recycles the original after dispatch.
     */
    private void rescheduleMessage(Message msg) {
        if (streamOpened) {
            // An idle timeout only reports status 30; the check keeps repeating while the stream
            // is open.
            if (isIdleTimedOut()) {
                sendStatus(30);
            }
            Message copy = Message.obtain(msg);
            workHandler.sendMessageDelayed(copy, 1000);
        }
    }

    /**
     * Copies codec, profile, I-frame interval, preset and qmax from remoteInfo, then requests
     * media with -1 and no token, unlike onProducerResponse, which passes the encoder type and
     * token.
     */
    private void applyLocalInfo(MediaInfo info) {
        info.codec = getInfo(2).codec;
        info.profile = getInfo(2).profile;
        info.iframeInterval = getInfo(2).iframeInterval;
        info.preset = getInfo(2).preset;
        info.qmax = getInfo(2).qmax;
        requestMedia(info, -1, null);
    }

    @Override
    public void sendPauseStreaming(boolean pause) {
        super.sendPauseStreaming(pause);
        // After the base class sends the pause, the bitrate adapter is paused or resumed to match.
        mediaCallbacks.pause(pause);
    }

    /**
     * streamOpened is cleared first so the heartbeat and repeating 1126 stop. 1101 and 1108 are
     * always posted, room cleanup first, even for codes that report nothing.
     */
    @Override
    protected void onClose(final int code, final String msg) {
        streamOpened = false;
        // Any negative code is reported as -999, whatever its message.
        if (code < 0) {
            sendStatus(-999);
        } else {
            switch (code) {
                case 1006:
                    sendStatus(2);
                    break;
                case 4000:
                    sendStatus(-999);
                    break;
                case 3002:
                case 3007:
                case 3008:
                case 3009:
                    // Mapped through StreamMessages.toErrorCode and sent as the code, with the
                    // close message as payload.
                    sendCode(StreamMessages.toErrorCode(code), msg);
                    break;
                case 3003:
                case 3005:
                case 3006:
                case 3012:
                case 3013:
                case 3014:
                    // Sent as event 6 with the mapped code as value, the same shape
                    // onErrorResponse uses.
                    sendEvent(6, StreamMessages.toErrorCode(code), msg);
                    break;
                default:
                    break;
            }
        }
        // The work queue runs in order, so room cleanup finishes before stopOnce reports status
        // 14.
        workHandler.sendEmptyMessage(1101);
        workHandler.sendEmptyMessage(1108);
    }

    void onRemoteInfoReceived(JSONObject json) {
        try {
            JSONObject data = json.getJSONObject("data");
            int error = data.getInt("error");
            if (error != 1000) {
                sendStatus(error);
                return;
            }
            // Saved before fromJson overwrites it, so a codec change between two responses can be
            // detected.
            int oldCodec = remoteInfo.codec;
            remoteInfo.fromJson(2, data);
            statsCollector.markRspVideo();
            // The first accepted response picks HEVC (codec 32), sets up the video track and tries
            // to start; later responses only post code 27 with the new codec when it differs.
            if (!videoReady) {
                PlayerConfig.setUseHevc(remoteInfo.codec == 32);
                setupTrack(2, remoteInfo);
                startStreaming();
            } else if (oldCodec != remoteInfo.codec) {
                postPlayerArgs(0, 2, 27, remoteInfo.codec, null);
            }
            JSONObject resp = new JSONObject();
            JSONObject videoObj = new JSONObject();
            // For codec 32, 1280x720, 30 fps, profile 1 and bitrate 4000 this yields
            // "32,1280,720,30,1,4000".
            videoObj.put("video", remoteInfo.codec + "," + remoteInfo.width + "," + remoteInfo.height
                    + "," + remoteInfo.fps + "," + remoteInfo.profile + "," + remoteInfo.bitrate);
            resp.put("player", new JSONObject().put("profile", videoObj));
            // The reply payload is {"player":{"profile":{"video":...}}}.
            sendCode(2001, resp.toString());
        } catch (Exception e) {
            Log2.error(tag, e.toString());
            e.printStackTrace();
        }
    }

    MediaInfo getInfo(int peer) {
        return (peer == 1) ? localInfo : remoteInfo;
    }

    void forwardData(JSONObject json) {
        try {
            sendCode(11, json.getJSONObject("data").toString());
        } catch (Exception e) {
            Log2.info(tag, e.toString());
            e.printStackTrace();
        }
    }

    void onOrientation(JSONObject json) {
        try {
            JSONObject data = json.getJSONObject("data");
            // Parsed into a separate MediaInfo so that only orientation changes in remoteInfo; the
            // full parse goes to MediaProfiles.
            MediaInfo info = new MediaInfo().fromJson(2, data);
            remoteInfo.orientation = info.orientation;
            MediaProfiles.update(info, data);
            sendStatus(10);
        } catch (Exception e) {
            Log2.error(tag, e.toString());
            e.printStackTrace();
        }
    }

    void sendCode(int code, String payload) {
        sendEvent(code, 0, payload);
    }

    void sendStatus(int status) {
        sendEvent(status, 0, null);
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Every case, and the default too, returns true, so any message is treated as handled.
        switch (msg.what) {
            case 1101:
                cleanupRoom();
                return true;

            case 1103:
                onProducerResponse((JSONObject) msg.obj);
                return true;

            case 1104:
                onLocalInfoReceived((JSONObject) msg.obj);
                return true;

            case 1105:
                onRemoteInfoReceived((JSONObject) msg.obj);
                return true;

            case 1106:
                onOrientation((JSONObject) msg.obj);
                return true;

            case 1107:
                onIdle();
                return true;

            case 1108:
                stopOnce();
                return true;

            case 1109:
                sendStatus(5);
                // Status 5 is reported before the retry, which reuses the stored retryArgs.
                retry(retryArgs);
                return true;

            case 1110:
                sendStatus(-994);
                return true;

            case 1111:
                applyLocalInfo((MediaInfo) msg.obj);
                return true;

            case 1112:
                onErrorResponse((JSONObject) msg.obj);
                return true;

            case 1113:
                sendError(msg.arg1, (String) msg.obj);
                return true;

            case 1114:
                forwardShortData((JSONObject) msg.obj);
                return true;

            case 1115:
                // All events posted by postPlayerArgs arrive here; arg1 and arg2 carry the who and
                // op values.
                callback.onStatus(msg.arg1, msg.arg2, (AcsPlayer.AcsArgs) msg.obj);
                return true;

            case 1116:
                // Audio is started in the engine before track 1 opens, and 1118 stops it before
                // closing; video (1119, 1121) follows the same order.
                rtsaEngine.startLocalAudioStream();
                openTrack(1, (JSONObject) msg.obj);
                return true;

            case 1117:
                refreshTrack(1);
                return true;

            case 1118:
                rtsaEngine.stopLocalAudioStream();
                closeTrack(1);
                return true;

            case 1119:
                rtsaEngine.startLocalVideo();
                openTrack(2, (JSONObject) msg.obj);
                return true;

            case 1120:
                refreshTrack(2);
                return true;

            case 1121:
                rtsaEngine.stopLocalVideo();
                closeTrack(2);
                return true;

            case 1122:
                sendStatus(18);
                return true;

            case 1123:
                forwardData((JSONObject) msg.obj);
                return true;

            case MSG_STOP_STREAM:
                sendStatus(-999);
                return true;

            case 1125:
                rtsaEngine.setRemoteStream(msg.arg1, msg.arg2);
                return true;

            case MSG_IDLE_TIMEOUT_CHECK:
                // The idle check posts a copy of itself, so it keeps running until streamOpened is
                // cleared or cleanupRoom removes it.
                rescheduleMessage(msg);
                return true;

            default:
                return true;
        }
    }

    void onStateChanged(int state) {
        // Only the low two bits go to the engine; for example, state 6 becomes 2.
        int trackState = state & 3;
        // Read before the engine gets the new tracks, so flag 2 of the old and the new state can
        // be compared: cleared pauses the adapter, set resumes it, unchanged does nothing.
        int oldState = PlayerConfig.getPlayTracks();
        rtsaEngine.setPlayTracks(trackState);

        if (AcsCore.isFlag2Set(oldState) && !AcsCore.isFlag2Set(state)) {
            mediaCallbacks.pause(true);
        } else if (!AcsCore.isFlag2Set(oldState) && AcsCore.isFlag2Set(state)) {
            mediaCallbacks.pause(false);
        }
    }

    @Override
    void onTimeSynced(long timestamp) {
        rtsaEngine.syncTime(timestamp);
    }

    void sendError(int errorCode, String detail) {
        // Null or empty detail is replaced by the localised rtsa_error string, so the caller
        // always gets text.
        if (TextUtils.isEmpty(detail)) {
            detail = AppInitializer.getContext().getString(R.string.rtsa_error);
        }
        // The error code travels as the value of event -989.
        sendEvent(-989, errorCode, detail);
    }

    void forwardSinkEvent(int event) {
        mediaCallbacks.setProfileGroup(event);
    }

    void requestStop() {
        // Status 14 is queued here only when the engine reports it is offline after the wait.
        awaitPending(200);
        if (!rtsaEngine.isOnline() && workHandler != null) {
            workHandler.sendEmptyMessage(1108);
        }
    }

    void pushStats() {
        // The stats are finished before being serialised; if building the JSON throws, neither the
        // push nor status 32 is sent.
        SessionStatsHolder.SessionStats stats = SessionStatsHolder.instance();
        stats.finish();
        try {
            JSONObject msg = new JSONObject();
            msg.put("action", "_push");
            msg.put("code", 2001);
            JSONObject profile = MediaProfiles.toJson(remoteInfo, new JSONObject());
            profile.put("stats", stats.toJson(new JSONObject()));
            sendExtendEvent(msg.put("consumer", profile));
            sendStatus(32);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void cleanupRoom() {
        // The engine leaves the room and pending downloads are dropped before queued messages are
        // removed.
        rtsaEngine.leaveRoom();
        fileDownloader.discardAll();
        // Removing queued stop, response, remote-stream and idle-check messages keeps anything
        // posted before cleanup from running after it and reopening tracks.
        workHandler.removeMessages(MSG_STOP_STREAM);
        workHandler.removeMessages(1103);
        workHandler.removeMessages(1104);
        workHandler.removeMessages(1105);
        workHandler.removeMessages(1125);
        workHandler.removeMessages(MSG_IDLE_TIMEOUT_CHECK);
        // Both tracks are reset and then closed, audio (1) before video (2).
        resetTrack(1);
        resetTrack(2);
        closeTrack(1);
        closeTrack(2);
    }

    void onIdle() {
    }

    void stopOnce() {
        if (!terminated) {
            terminated = true;
            // The shared stats are cleared before status 14 reaches the caller.
            SessionStatsHolder.instance().reset();
            sendStatus(14);
        }
    }

    Slot buildSlot() {
        // Without setup parameters there is no slot; otherwise token and userId are copied in and
        // MediaProfiles resolves the rest.
        if (setupParams == null) {
            return null;
        }
        Slot slot = new Slot();
        slot.token = setupParams.getString("token");
        slot.userId = setupParams.getString("userId");
        return MediaProfiles.resolve(slot);
    }

    void startStreaming() {
        // Both info handlers call this, so it acts only once the second of the two tracks is
        // ready.
        if (!audioReady || !videoReady) return;
        sendStartStreamingNow();
        rtsaEngine.startRemoteAudio();
        rtsaEngine.startRemoteVideo();
        // The caller's handler is told after the engine starts the remote audio and video.
        callerHandler.sendEmptyMessage(0x3f0);
    }

    void terminateSession() {
        Log2.info(tag, "terminate() enter");
        awaitPending(200);
        // With no work handler, neither cleanup nor the stop status happens.
        if (workHandler != null) {
            StreamConsumer self = this;
            // Cleanup runs through MainThreadRunner with the work handler; 1108 then queues status
            // 14 on the work queue.
            MainThreadRunner.runOnMainThread(workHandler, () -> self.cleanup());
            workHandler.sendEmptyMessage(1108);
        }
        Log2.info(tag, "terminate() leave");
    }

    void forwardShortData(JSONObject json) {
        try {
            sendCode(2008, json.getJSONObject("data").toString());
        } catch (Exception e) {
            Log2.error(tag, e.toString());
            e.printStackTrace();
        }
    }

    void postPlayerArgs(int who, int op, int code, int value, String msg) {
        AcsPlayer.AcsArgs args = new AcsPlayer.AcsArgs();
        args.code = code;
        args.value = value;
        // With no text, the native description of value is used when value is positive, otherwise
        // of code: sendStatus(14) describes 14, while a mapped error value of 3 describes 3.
        args.msg = TextUtils.isEmpty(msg) ? AcsCore.nativeStatusDesc(value > 0 ? value : code) : msg;
        Log2.info(tag, "args:" + args.toString());
        workHandler.sendMessage(Message.obtain(null, 1115, who, op, args));
    }

    @Override
    public void start(Bundle bundle, Handler owner) {
        // Cleared before the base start, so a restarted session can stop and report again.
        terminated = false;
        statsCollector.reset();
        super.start(bundle, owner);
    }

    int sendAudioSample(StreamSample sample) {
        // Ticks 1 and 2 are truncated through ClockSync and tick 3 is stamped with local time at
        // hand-off; sendAudioFrame does the same.
        sample.perf.ticks[1] = ClockSync.truncateToInt(sample.perf.ticks[1]);
        sample.perf.ticks[2] = ClockSync.truncateToInt(sample.perf.ticks[2]);
        sample.perf.ticks[3] = ClockSync.getLocalTime();
        // Samples whose track id has flag 2 set go to the default video stream instead of audio.
        if (AcsCore.isFlag2Set(sample.trackId)) {
            return rtsaEngine.sendDefaultVideoStream(sample);
        }
        return rtsaEngine.sendAudioStream(sample);
    }

    int sendAudioFrame(FrameSample frame) {
        frame.perf.ticks[1] = ClockSync.truncateToInt(frame.perf.ticks[1]);
        frame.perf.ticks[2] = ClockSync.truncateToInt(frame.perf.ticks[2]);
        frame.perf.ticks[3] = ClockSync.getLocalTime();
        return rtsaEngine.sendAudioFrame(frame);
    }

    /**
     * streamOpened is cleared before reporting, so the heartbeat and repeating 1126 stop.
     */
    void onErrorResponse(JSONObject json) {
        try {
            // Cleared inside the try before parsing, so it stays cleared even when parsing fails,
            // though requestStop is then skipped.
            streamOpened = false;
            JSONObject data = json.getJSONObject("data");
            sendEvent(6, data.getInt("code"), data.optString("message"));
            requestStop();
        } catch (Exception e) {
            Log2.error(tag, e.toString());
            e.printStackTrace();
        }
    }

    void onLocalInfoReceived(JSONObject json) {
        try {
            JSONObject data = json.getJSONObject("data");
            int error = data.getInt("error");
            if (error != 1000) {
                sendStatus(error);
                return;
            }
            // Parsed as peer 1; streaming is attempted only when setupTrack returns true.
            localInfo.fromJson(1, data);
            statsCollector.markRspAudio();
            if (setupTrack(1, localInfo)) {
                startStreaming();
            }
        } catch (Exception e) {
            Log2.error(tag, e.toString());
            e.printStackTrace();
        }
    }

    void onProducerResponse(JSONObject json) {
        try {
            JSONObject data = json.getJSONObject("data");
            // Any exception from here on skips the remaining parsing but is only logged.
            lastJson = data.optJSONObject("producer");
            JSONObject general = lastJson.optJSONObject("general");
            if (general != null) {
                String boxId = general.optString("boxid");
                PlayerConfig.setBoxId(boxId);
            }
            JSONObject rtsa = data.optJSONObject("rtsa");
            if (rtsa != null) {
                String transportMode = rtsa.optString("transportMode");
                if (TextUtils.isEmpty(transportMode)) {
                    // A missing transport mode falls back to the p2pMode flag: true gives "p2p",
                    // false or absent gives "default".
                    transportMode = rtsa.optBoolean("p2pMode") ? "p2p" : "default";
                }
                setupParams.putString("transportMode", transportMode);
                boolean isP2p = HRTSAEngineParam.isP2pMode(transportMode);
                // P2P transport selects audio features 108 and 203, any other selects 105 and 205.
                FilterManager.setAudioPlayFeature(isP2p ? 108 : 105);
                FilterManager.setAudioRecordFeature(isP2p ? 203 : 205);
            }
            // The profile arrives either as base64-encoded JSON text, decoded first, or as a JSON
            // object used directly.
            Object profileObj = data.opt("profileJson");
            if (profileObj instanceof String) {
                String profile = new String(CryptoUtils.base64Decode((String) profileObj));
                MediaProfiles.load(new JSONObject(profile));
            } else {
                MediaProfiles.load((JSONObject) profileObj);
            }
            mediaCallbacks.reset();
        } catch (Exception e) {
            Log2.error(tag, e.toString());
            e.printStackTrace();
        }
        // Runs even after a parsing failure, so the room is joined and media requested with
        // whatever state was set.
        rtsaEngine.joinRoomFromBundle(setupParams);
        applyProfile(MediaProfiles.select(rtsaEngine.isDirectTransport()));
        requestMedia(mediaCallbacks.currentMediaInfo(), PlayerConfig.getVencType(),
                setupParams.getString("token"));
    }

    void onSinkReady(int connectionLevel) {
        // Only level 2 resets the adapter and requests media again, without encoder type or token.
        if (connectionLevel == 2) {
            mediaCallbacks.reset();
            requestMedia(mediaCallbacks.currentMediaInfo(), -1, null);
        }
    }

    @Override
    public void onConnectionError(int code, String msg) {
        // Status 17 is sent only while the session or the engine is still up, as it was before
        // the producer is told: its answer may close the session at once.
        boolean up = streamOpened || rtsaEngine.isOnline();
        super.onConnectionError(code, msg);
        if (up) {
            sendStatus(17);
        }
    }

    @Override
    void onBinaryPacket(StreamMessages.BinaryPacket pkt) {
        // Chunks go to the download manager, whose pending downloads cleanupRoom discards.
        fileDownloader.handleChunk(pkt);
    }

    void sendEvent(int code, int value, String msg) {
        // Events always use who 0 and op 0; only message 1115 carries them to the callback.
        postPlayerArgs(0, 0, code, value, msg);
    }
}
