/*
 * Implements the player feature by forwarding most player, media, input, room and statistics calls
 * to static methods on AcsPlayer, AcsInputEx, AcsConfigEx and AcsStatistic. A single AcsPlayer
 * instance is used only for the init/deinit lifecycle and to hold the three registered callbacks.
 * Before the native launch, launch resets input state, enables control and sets socket types from
 * the current SDK settings. Options are read from and written to AcsConfigEx, except "inputIdle",
 * which setOption sends straight to the player.
 */
package com.cylara.acsdk.adapter;

import android.os.Bundle;
import android.os.Handler;

import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;

import org.json.JSONObject;

import ixdevia.ixdevia.control.SdkHelper;
import ixdevia.ixdevia.control.SdkSettings;

final class NativePlayerFeature extends PlayerFeature {

    /**
     * The only AcsPlayer instance used: init, release and the callback setters go through it,
     * while every other call here goes through static methods.
     */
    private final AcsPlayer player = new AcsPlayer();

    @Override
    protected void init() {
        player.nativeInit();
    }

    @Override
    protected void release() {
        player.nativeDeinit();
    }

    // Player
    @Override
    public boolean launch(Bundle extra, Handler uiHandler) {
        // Input is reset and made controllable before the native launch, so each launch starts
        // from this fixed input state.
        AcsInputEx.nativeReset(0, 0);
        AcsInputEx.setControllable(true);
        {
            // Socket types for channels 1 and 2, with defaults when the flag is unset
            SdkSettings sdkSettings = SdkHelper.getSdkSettings();
            // A positive cameraPerf or micPerf is used as given; otherwise a default applies. For
            // example, cameraPerf 0 gives type 1 for channel 1, and micPerf 3 gives 3 for channel
            // 2 while micPerf 0 gives 6.
            AcsConfigEx.setSocketType(1, sdkSettings.getCameraConfig().cameraPerf > 0 ? sdkSettings.getCameraConfig().cameraPerf : 1);
            AcsConfigEx.setSocketType(2, sdkSettings.getMicConfig().micPerf > 0 ? sdkSettings.getMicConfig().micPerf : 6);
        }
        // The launch result is the native result; the extras bundle is passed on unchanged.
        return AcsPlayer.nativeLaunch(extra);
    }

    @Override
    public void quit() {
        AcsPlayer.nativeQuit();
    }

    @Override
    public void stop(int code, String message) {
        AcsPlayer.nativeStop(code, message);
    }

    @Override
    public boolean pause(boolean pause) {
        return AcsPlayer.nativePause(pause);
    }

    @Override
    public void requestIframe() {
        AcsPlayer.nativeRequestIframe();
    }

    @Override
    public void setWindowSize(int width, int height) {
        AcsPlayer.nativeSetWndsize(width, height);
    }

    @Override
    public Object getOption(String key) {
        return AcsConfigEx.getSetting(key);
    }

    @Override
    public void setOption(String key, Object val) {
        // "inputIdle" needs an Integer: any other type throws ClassCastException, and null fails
        // on unboxing. Every other key is stored through AcsConfigEx.setSetting.
        switch (key) {
            case "inputIdle": {
                AcsPlayer.nativeSetInputIdle((Integer) val);
                break;
            }
            default:
                AcsConfigEx.setSetting(key, val);
        }
    }

    @Override
    public void notifyFirstFrame() {
        AcsPlayer.nativeNotifyFirstFrame();
    }

    @Override
    public void fillPerf(int ts, AcsStatistic.AcsPerf perfs, int count) {
        AcsStatistic.fillPerf(ts, perfs, count);
    }

    @Override
    public void resetPlayer() {
        // Calls AcsPlayer.requestProfile with no index, a different path from requestProfile(int),
        // which uses nativeReqProfile.
        AcsPlayer.requestProfile();
    }

    @Override
    public void recordPerf(AcsStatistic.AcsPerf perf, int size) {
        AcsStatistic.markTick(perf, size);
    }

    @Override
    public void reportPerf(int ts, AcsStatistic.AcsPerf perf, int size) {
        AcsStatistic.reportPerf(ts, perf, size);
    }

    @Override
    public void sendJsonInfo(JSONObject obj) {
        // The JSON object is serialized to its string form before it crosses to native; a null obj
        // throws NullPointerException.
        AcsPlayer.extendNative(obj.toString());
    }

    @Override
    public MediaInfo readProfile(int index) {
        return AcsConfigEx.nativeReadProfile(index);
    }

    @Override
    public void setPlayTracks(int track) {
        AcsPlayer.nativeSetPlayTracks(track);
    }

    @Override
    public void requestProfile(int index) {
        AcsPlayer.nativeReqProfile(index);
    }

    @Override
    public void setCtrlCallback(AcsPlayer.CtrlCallback callback) {
        player.setCtrlCallback(callback);
    }

    @Override
    public void setPlayCallback(AcsPlayer.PlayCallback callback) {
        player.setPlayCallback(callback);
    }

    @Override
    public void setRecordCallback(AcsPlayer.RecordCallback callback) {
        player.setRecordCallback(callback);
    }

    @Override
    public boolean setProfileGroup(int group) {
        return AcsConfigEx.nativeSetProfileGroup(group);
    }

    // Media
    @Override
    public int openCamera(int index, MediaInfo info) {
        // The camera id is read from the SDK settings on every call rather than cached, so
        // settings changed between opens take effect.
        return AcsPlayer.nativeCameraOpen(index, info, SdkHelper.getSdkSettings().getCameraConfig().cameraId);
    }

    @Override
    public int openMicrophone(MediaInfo info) {
        return AcsPlayer.nativeMicrophoneOpen(info, SdkHelper.getSdkSettings().getMicConfig().micId);
    }

    @Override
    public int sendStream(int type, StreamSample info) {
        return AcsPlayer.nativeSendStream(type, info);
    }

    @Override
    public int submitFile(int type, String file, String format, int seamless) {
        return AcsPlayer.nativeSubmitFile(type, file, format, seamless);
    }

    @Override
    public int submitFrame(int type, FrameSample frame) {
        return 0;
    }

    // Input
    @Override
    public void handleInputEvent(byte[] data, int size) {
        AcsInputEx.nativeHandleInputEvent(data, size);
    }

    @Override
    public void handleTextInput(String text) {
        // Text longer than 512 chars is cut to its first 512 UTF-16 chars; for example, a 600-char
        // string sends 512. Null text throws NullPointerException.
        if (text.length() > 512) {
            text = text.substring(0, 512);
        }
        AcsInputEx.nativeHandleTextInput(text);
    }

    @Override
    public void handleTouchEvent(AcsInput.TouchSample event) {
        AcsInputEx.nativeHandleTouchEvent(event);
    }

    @Override
    public void handleKeyEvent(AcsInput.KeySample event) {
        AcsInputEx.nativeHandleKeyEvent(event);
    }

    @Override
    public void handleSensorEvent(AcsInput.SensorSample event) {
        AcsInputEx.nativeHandleSensorEvent(event);
    }

    // Room
    @Override
    public Slot getSlotInfo() {
        return AcsPlayer.nativeSlotinfo();
    }

    @Override
    public void acquireControl() {
        AcsPlayer.nativeRoomAcquireCtrl();
    }

    @Override
    public void grantControl(int[] ids) {
        AcsPlayer.nativeRoomGrantCtrl(ids);
    }

    @Override
    public void kickOut(int[] ids) {
        AcsPlayer.nativeRoomKickOut(ids);
    }

    @Override
    public void transferAdmin(boolean transfer) {
        AcsPlayer.nativeRoomTransferAdmin(transfer);
    }

}
