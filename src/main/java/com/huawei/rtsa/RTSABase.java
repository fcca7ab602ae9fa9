/*
 * Wraps one native session per instance: the constructor obtains a handle from nativeAlloc, and
 * joining, streaming, sending and status queries are native methods. initNativeLibs runs the
 * parameter holders' hooks first, then the handler's, then this class's own. The Java methods add
 * fixed defaults on top, such as stream type 1 and a 1280 by 720 default video size, and
 * joinRoomFromBundle builds both parameter objects from a Bundle. The remote-data callbacks below
 * only log, and subclasses can override them.
 */
package com.huawei.rtsa;

import android.os.Bundle;

import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.utils.Logger;

import java.nio.ByteBuffer;

/**
 * 需要从IHRTSAEventHandler继承
 *
 */
public abstract class RTSABase extends IHRTSAEventHandler {
    protected final String tag;
    /**
     * Final, so the handle obtained at construction stays fixed for the object's life.
     */
    private final long mNativeHandle;

    public RTSABase(String tag) {
        this.tag = tag;
        mNativeHandle = nativeAlloc();
    }

    public static void initNativeLibs() {
        HRTSAEngineParam.initNativeClasses();
        IHRTSAEventHandler.nativeClassInit();
        nativeClassInit();
    }

    protected static native void nativeClassInit();

    public native int transportMode();

    /**
     * Code 1 is what parseTransportMode returns for "p2p" and is the default of
     * HRTSAInitParam.transportMode; isRelayTransport checks 2, the "unitrans" code.
     */
    public boolean isDirectTransport() {
        return (transportMode() == 1);
    }

    public boolean isRelayTransport() {
        return (transportMode() == 2);
    }

    public native boolean isOnline();

    public native void syncTime(long commandOffset);

    /// 设置指令的限制阈值
    public native void setCommandLimited(int limitSize);

    /**
     * 从Bundle读取参数并加入房间
     */
    public boolean joinRoomFromBundle(final Bundle data) {
        // Init settings come from the bundle, then grsPath is forced to the path saved by
        // IHRTSAEngine.extractAssets, which after that call always ends in "/" or "\"; before it
        // runs, the path is empty.
        final HRTSAEngineParam.HRTSAInitParam param = new HRTSAEngineParam.HRTSAInitParam().fromBundle(data);
        param.grsPath = IHRTSAEngine.basePath;
        // Returns true only when the native joinRoom returns 0; any other code gives false.
        return joinRoom(param, new HRTSAEngineParam.HRTSAJoinParam().fromBundle(data)) == 0;
    }

    public native int joinRoom(HRTSAEngineParam.HRTSAInitParam initParam, HRTSAEngineParam.HRTSAJoinParam joinParameters);

    public native int startLocalVideoStream(int streamType);

    public int startLocalVideo() {
        return startLocalVideoStream(1);
    }

    public native void leaveRoom();

    public native int stopLocalVideoStream(int streamType);

    public int stopLocalVideo() {
        return stopLocalVideoStream(1);
    }

    public native int startLocalAudioStream();

    public native int stopLocalAudioStream();

    public native boolean canStartLocalStream();

    public native boolean isLocalVideoStreamStarted(int streamType);

    /**
     * 是否能开启远端视频流
     */
    public native boolean canStartRemoteVideoStream(final String userId, int streamType);

    protected void onRemoteVideoStream(final String userId, int streamType, final StreamSample sample) {
        // streamType and sample are joined with no separator: user "a", type 1 and a sample
        // printing "S" log "a,1S".
        Logger.info(tag, userId + "," + streamType + sample);
    }

    protected void onRemoteAudioFrame(final String userId, final FrameSample sample) {
        Logger.info(tag, userId + "," + sample);
    }

    protected void onRemoteAudioStream(final String userId, final StreamSample sample) {
        Logger.info(tag, userId + "," + sample);
    }

    protected void onRemoteCommandText(final String userId, final String text) {
        Logger.info(tag, userId + "," + text);
    }

    public int sendDefaultVideoStream(final StreamSample sample) {
        // Sends at 1280 by 720 on stream type 1, the same type the other convenience wrappers use.
        return sendVideoStream(sample, 1280, 720, 1);
    }

    public native int sendVideoStream(final StreamSample sample, final int width, final int height, int streamType);

    public native int sendAudioStream(final StreamSample sample);

    public native int sendAudioFrame(final FrameSample data);

    public native int sendCommandText(final String userId, final String text);

    public native int sendCommandData(final String userId, final ByteBuffer buffer);

    public native int startRemoteAudioStream(final String userId);

    public native int startRemoteVideoStream(final String userId, int streamType);

    public native boolean isRemoteVideoStreamStarted(final String userId, int streamType);

    /**
     * Stream type 1 is fixed here, as in startRemoteVideo, stopRemoteVideo and
     * canStartRemoteVideo.
     */
    public boolean isRemoteVideoStarted(final String userId) {
        return isRemoteVideoStreamStarted(userId, 1);
    }

    public int startRemoteVideo(final String userId) {
        return startRemoteVideoStream(userId, 1);
    }

    public native int stopRemoteVideoStream(final String userId, int streamType);

    public int stopRemoteVideo(final String userId) {
        return stopRemoteVideoStream(userId, 1);
    }

    public native int stopRemoteAudioStream(final String userId);

    public native boolean isLocalAudioStreamStarted();

    /// 是否能开启远端音频流
    public native boolean canStartRemoteAudioStream(final String userId);

    public native boolean isRemoteAudioStreamStarted(final String userId);

    public boolean canStartRemoteVideo(final String userId) {
        return this.canStartRemoteVideoStream(userId, 1);
    }

    public native int requestKeyFrame(final String userId, int streamType);


    private native long nativeAlloc();

    public native void nativeFree();
}
