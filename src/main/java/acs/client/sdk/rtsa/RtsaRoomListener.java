/*
 * Listens to an RTSA room on behalf of one StreamConsumer, preparing join parameters, stamping
 * join and remote-online times in SessionStatsHolder and turning room events into Messages posted
 * to the consumer. It tracks the first remote user to come online and starts that user's audio and
 * video only when the remote side allows it, the consumer's StatusCounter holds the matching state
 * and format counts, and the track is in PlayerConfig's play tracks. Relay transports announce
 * streams as soon as the user appears, while direct transports wait for onTransportReady.
 * setPlayTracks and setRemoteStream start or stop streams on change. Received frames and streams
 * go to the consumer's callback, and video packets to its mediaCallbacks as well.
 */
package acs.client.sdk.rtsa;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.huawei.rtsa.HRTSAEngineParam;
import com.huawei.rtsa.RTSABase;
import com.cylara.acsdk.adapter.PlayerConfig;
import com.cylara.acsdk.core.AcsCore;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.utils.Log2;

final class RtsaRoomListener extends RTSABase {
    private final StreamConsumer player;
    /**
     * Holds the first remote user seen online; later users are ignored until this one goes offline
     * or leaveRoom clears it.
     */
    private        String                     remoteUserId;

    RtsaRoomListener(StreamConsumer p) {
        super("RtsaPlayer");
        player = p;
    }

    @Override
    public boolean joinRoomFromBundle(Bundle profile) {
        // The transport name defaults to p2p and is replaced in the bundle by its parsed integer
        // mode before the base join reads it; non-p2p modes also get cryptionMode 3, and unitrans
        // modes additionally limit commands to 1024.
        final String transport = profile.getString("transportMode", "p2p");
        profile.putInt("transportMode", HRTSAEngineParam.parseTransportMode(transport));
        if (!HRTSAEngineParam.isP2pMode(transport)) {
            profile.putInt("cryptionMode", 3);
            if (HRTSAEngineParam.isUnitransMode(transport))
                setCommandLimited(1024);
        }
        // The join count and start time are recorded before the base join runs.
        player.statsCollector.markJoining();
        SessionStatsHolder.instance().consumerStart = ClockSync.getLocalTime();
        return super.joinRoomFromBundle(profile);
    }

    /**
     * Sends status 15 at most once per counter cycle: the first call marks slot 8, and later calls
     * see isLeaveRequested as true until the counter is reset.
     */
    void ensureVideoRequested() {
        if (!player.statsCollector.isLeaveRequested()) {
            player.statsCollector.markLeaving();
            player.sendStatus(15);
        }
    }

    @Override
    protected void onJoinRoomSuccess(String roomId, String uid, int elapsed) {
        SessionStatsHolder.instance().consumerEnd = ClockSync.getLocalTime();
        player.statsCollector.markJoined();
        player.postMessage(Message.obtain(null, 1107));
    }

    @Override
    protected void onError(int code, String msg) {
        player.postMessage(Message.obtain(null, 1113, code, 0, msg));
    }

    @Override
    protected void onLeaveRoom(int reason) {
        player.postMessage(Message.obtain(null, 1108));
    }

    @Override
    protected void onRemoteUserOnline(String id) {
        if (TextUtils.isEmpty(remoteUserId)) {
            remoteUserId = id;
            SessionStatsHolder.instance().remoteOnlineTime = ClockSync.getLocalTime();
            // Besides stamping remoteOnlineTime, adopting a user increments slot 3 through
            // markJoinFailed.
            player.statsCollector.markJoinFailed();
            Log2.info(tag, remoteUserId + ", transportMode=" + transportMode() + ", canStartRemoteAudioStream=" +
                    canStartRemoteAudioStream(remoteUserId) + ", canStartRemoteVideoStream=" +
                    canStartRemoteVideo(remoteUserId));
            // On relay transports each stream the user can send is posted right away as 1125, with
            // arg1 1 for audio or 2 for video and arg2 1.
            if (isRelayTransport()) {
                if (canStartRemoteAudioStream(remoteUserId))
                    player.postMessage(Message.obtain(null, 1125, 1, 1));
                if (canStartRemoteVideo(remoteUserId))
                    player.postMessage(Message.obtain(null, 1125, 2, 1));
            }
        }
    }

    @Override
    protected void onRemoteUserOffline(String id, int reason) {
        // Only the tracked user going offline clears it and reports event 2 with the reason; other
        // ids are ignored.
        if (id.equals(remoteUserId)) {
            remoteUserId = null;
            player.sendEvent(2, reason, id);
        }
    }

    @Override
    protected void onTransportReady() {
        Log2.info(tag, remoteUserId + ", transportMode=" + transportMode() + ", canStartRemoteAudioStream=" +
                canStartRemoteAudioStream(remoteUserId) + ", canStartRemoteVideoStream=" +
                (canStartRemoteVideo(remoteUserId)));
        // Direct transports post the stream messages here, and only once a remote user is already
        // known.
        if (!TextUtils.isEmpty(remoteUserId) && isDirectTransport()) {
            if (canStartRemoteAudioStream(remoteUserId))
                player.postMessage(Message.obtain(null, 1125, 1, 1));
            if (canStartRemoteVideo(remoteUserId))
                player.postMessage(Message.obtain(null, 1125, 2, 1));
        }
    }

    /** start 为 1 时开启、为 0 时关闭对应的远端流 */
    void setRemoteStream(int stream, int start) {
        // Nothing happens while offline. Flag 1 is checked first, so a value with both flags acts
        // on audio only, and start values other than 0 or 1 do nothing.
        if (isOnline()) {
            if (AcsCore.isFlag1Set(stream)) {
                if (start == 1) startRemoteAudio();
                else if (start == 0) stopRemoteAudio();
            }
            else if (AcsCore.isFlag2Set(stream)) {
                if (start == 1) startRemoteVideo();
                else if (start == 0) stopRemoteVideo();
            }
        }
    }

    void startRemoteAudio() {
        if (!TextUtils.isEmpty(remoteUserId) && canStartRemoteAudioStream(remoteUserId)) {
            // Audio needs slot 6, set when onRemoteAudioStateChangedNotify reports state 1, plus
            // markRspAudio, and flag 1 in the stored play tracks; a stream already started is left
            // alone.
            if (player.statsCollector.isRemoteVideoStarting() && player.statsCollector
                    .isRspAudioFormat()) {
                if (AcsCore.isFlag1Set(PlayerConfig.getPlayTracks())) {
                    if (!isRemoteAudioStreamStarted(remoteUserId)) {
                        startRemoteAudioStream(remoteUserId);
                    }
                }
            }
        }
    }

    void startRemoteVideo() {
        if (!TextUtils.isEmpty(remoteUserId) && canStartRemoteVideo(remoteUserId)) {
            // Video needs slot 7, set when onRemoteVideoStateChangedNotify reports state 1, plus
            // markRspVideo. Without flag 2 in the play tracks it calls ensureVideoRequested
            // instead; otherwise it stamps videoRequestTime, starts the stream and asks for an
            // I-frame.
            if (player.statsCollector.isRemoteAudioStarting() && player.statsCollector
                    .isRspVideoFormat()) {
                if (AcsCore.isFlag2Set(PlayerConfig.getPlayTracks())) {
                    if (!isRemoteVideoStarted(remoteUserId)) {
                        SessionStatsHolder.instance().videoRequestTime = ClockSync
                                .getLocalTime();
                        startRemoteVideo(remoteUserId);
                        player.sendForceIframe();
                    }
                } else
                    ensureVideoRequested();
            }
        }
    }

    void stopRemoteAudio() {
        if (!TextUtils.isEmpty(remoteUserId) && isRemoteAudioStreamStarted(remoteUserId)) {
            stopRemoteAudioStream(remoteUserId);
        }
    }

    void stopRemoteVideo() {
        if (!TextUtils.isEmpty(remoteUserId) && isRemoteVideoStarted(remoteUserId)) {
            stopRemoteVideo(remoteUserId);
        }
    }

    void setPlayTracks(int tracks) {
        Log2.info(tag, "setPlayTracks " + tracks);
        // The old tracks are read before the new value is stored so each flag's change can be
        // compared, and storing first matters because the start methods read PlayerConfig's
        // tracks; dropping flag 1 and adding flag 2 while online stops audio and starts video.
        int savedTracks = PlayerConfig.getPlayTracks();
        PlayerConfig.storePlayTracks(tracks);
        if (isOnline()) {
            if (AcsCore.isFlag1Set(savedTracks) && !AcsCore.isFlag1Set(tracks))
                stopRemoteAudio();
            else if (!AcsCore.isFlag1Set(savedTracks) && AcsCore.isFlag1Set(tracks))
                startRemoteAudio();
            if (AcsCore.isFlag2Set(savedTracks) && !AcsCore.isFlag2Set(tracks))
                stopRemoteVideo();
            else if (!AcsCore.isFlag2Set(savedTracks) && AcsCore.isFlag2Set(tracks))
                startRemoteVideo();
        }
    }

    @Override
    public void leaveRoom() {
        super.leaveRoom();
        // Clearing the tracked user lets the next room's first online user be adopted.
        remoteUserId = null;
    }

    @Override
    protected void onRemoteAudioFrame(String userId, FrameSample frame) {
        player.callback.onFrame(frame.trackId, frame);
    }

    @Override
    protected void onRemoteAudioStream(String userId, StreamSample packet) {
        player.callback.onStream(packet.trackId, packet);
    }

    @Override
    protected void onRemoteVideoStream(String userId, int offset, StreamSample packet) {
        // Video packets reach mediaCallbacks before the play callback, and a key frame triggers
        // ensureVideoRequested, which sends its status only once per cycle.
        player.mediaCallbacks.onVideoSample(packet);
        if (packet.isKeyFrame())
            ensureVideoRequested();
        player.callback.onStream(packet.trackId, packet);
    }

    @Override
    protected void onRequestKeyFrame(String userId, int sdpCheck) {
        // A key frame request from the remote side becomes status 18 on the consumer.
        player.sendStatus(18);
    }

    @Override
    protected void onRemoteVideoStateChangedNotify(String userId, int type, int state, int reason) {
        Log2.info(tag, userId + ", transportMode=" + transportMode() + ", canStartRemoteVideoStream=" +
                canStartRemoteVideo(userId));
        if (userId.equals(remoteUserId)) {
            // Video state 1 marks slot 7, which startRemoteVideo waits for; every state from the
            // tracked user is posted as 1125 with arg1 2.
            if (state == 1)
                player.statsCollector.markRemoteAudioStarting();
            player.postMessage(Message.obtain(null, 1125, 2,
                    state));
        }
    }

    @Override
    protected void onRemoteAudioStateChangedNotify(String userId, int state, int offset) {
        Log2.info(tag, userId + ", transportMode=" + transportMode() + ", canStartRemoteAudioStream=" +
                canStartRemoteAudioStream(userId));
        if (userId.equals(remoteUserId)) {
            // Audio state 1 marks slot 6, which startRemoteAudio waits for; the state is posted
            // with arg1 1.
            if (state == 1)
                player.statsCollector.markRemoteVideoStarting();
            player.postMessage(Message.obtain(null, 1125, 1,
                    state));
        }
    }

    @Override
    protected void onRemoteVideoStatsNotify(HRTSAEngineParam.DownNetworkVideoStatics stats,
            HRTSAEngineParam.VideoRecvStaticsInfo info) {
        Log2.info(tag, "[onRemoteVideoStatsNotify]" + stats.toShortString());
        // Video stats are logged and passed on, while audio stats are only logged.
        player.mediaCallbacks.updateVideoStats(stats);
    }

    @Override
    protected void onRemoteAudioStatsNotify(String userId, HRTSAEngineParam.AudioRecvStaticsInfo info) {
        Log2.info(tag, "[onRemoteAudioStatsNotify]" + userId + "," + info
                .toShortString());
    }
}
