/*
 * Base for engine event callbacks: every method has an empty body, so a subclass overrides only
 * the events it handles and the others do nothing. The class is abstract and package-private, and
 * RTSABase is the public subclass built on it. Its nativeClassInit hook is run by
 * RTSABase.initNativeLibs after HRTSAEngineParam.initNativeClasses.
 */
package com.huawei.rtsa;

import java.nio.ByteBuffer;

/**
 * IHRTSAEventHandler
 *
 */
abstract class IHRTSAEventHandler {

    /**
     * Protected and static, so RTSABase in the same package can call it once for the class rather
     * than once per handler.
     */
    protected static native void nativeClassInit();

    protected void onJoinRoomSuccess(String roomId, String userId, int elapsed) {

    }

    protected void onLeaveRoom(int reason) {

    }


    protected void onRemoteUserOnline(String userId) {

    }

    protected void onRemoteUserOffline(String userId, int reason) {

    }

    protected void onRemoteVideoStateChangedNotify(String userId, int streamType, int stateCode, int reasonCode) {

    }

    protected void onRemoteAudioStateChangedNotify(String userId, int stateCode, int reasonCode) {

    }

    /**
     * frameOption is an HRTSAFrameVideoOption, whose analysisInfo and 15-byte metaData are final
     * fields fixed at its construction.
     */
    protected void onRemoteVideoFrameData(String userId, int streamType, ByteBuffer data, HRTSAEngineParam.HRTSAFrameVideoOption frameOption) {

    }

    protected void onRemoteVideoPacketData(String userId, int streamType, ByteBuffer data) {

    }

    /**
     * frameOption here carries only a volume value.
     */
    protected void onRemoteAudioFrameData(String userId, ByteBuffer data, HRTSAEngineParam.HRTSAFrameAudioOption frameOption) {

    }

    protected void onRemoteAudioPacketData(String userId, ByteBuffer data) {

    }

    protected void onRemoteCommandPacket(String userId, ByteBuffer data) {

    }

    protected void onAuthorizationExpired() {

    }

    protected void onError(int code, String detail) {

    }

    protected void onWarning(int code, String detail) {

    }

    protected void onTransportReady() {

    }

    protected void onTransportClosed() {

    }

    /**
     * distribution.streamInfo has three entries, all created when the distribution object is
     * constructed.
     */
    protected void onLocalVideoBandwidthDistribution(long ts, HRTSAEngineParam.HRTSABandwidthDistribution distribution) {

    }

    protected void onLocalVideoBitrateUpdate(int err, int bitrate) {

    }

    protected void onMediaSocketFd(int socket) {

    }

    // 本地音频流状态报告(单秒)
    protected void onLocalAudioStatsNotify(HRTSAEngineParam.AudioSendStaticsInfo staticsInfo) {

    }

    // 本地视频流状态报告(单秒)
    protected void onLocalVideoStatsNotify(HRTSAEngineParam.UpNetworkVideoStatics upNetwork,
                                           HRTSAEngineParam.VideoSendStaticsInfo info) {

    }

    // 远端音频流状态报告
    protected void onRemoteAudioStatsNotify(String userId, HRTSAEngineParam.AudioRecvStaticsInfo staticsInfo) {

    }

    // 远端视频流状态报告
    protected void onRemoteVideoStatsNotify(HRTSAEngineParam.DownNetworkVideoStatics downNetwork,
                                            HRTSAEngineParam.VideoRecvStaticsInfo info) {

    }

    // 接口调用结果信息报告
    protected void onApiCalled(int err, String api, String result) {

    }

    // 远端用户请求关键帧
    protected void onRequestKeyFrame(String userId, int streamType) {

    }

    // 用户音量信息报告
    protected void onUserVolumeStatsNotify(int totalVolume, int speakerNum, HRTSAEngineParam.HRTSAAudioMaxSpeakerInfo infos) {

    }

    protected void onConnectionChangedNotify(int state, int reason) {

    }


}
