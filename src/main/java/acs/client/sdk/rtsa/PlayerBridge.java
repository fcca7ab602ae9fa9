/*
 * Adapts the engine's PlayerFeature calls onto one StreamConsumer, passing media formats, samples,
 * input events, pause, stop and slot queries straight through, while a PerfWriter records perf
 * data for peer 2. launch must run before streaming: it may open the perf recorder, writes network
 * settings from the slot bundle into AcsConfigEx, stores userId and rootpath as options, adds log
 * settings to the bundle and then starts the consumer. getOption reads from the same AcsConfigEx
 * settings that setOption writes to for every name except inputIdle. stop reports an error and
 * cleans up the consumer, while quit releases it and closes the perf file.
 */
package acs.client.sdk.rtsa;

import android.os.Bundle;
import android.os.Handler;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;

import org.json.JSONObject;

import ixdevia.ixdevia.control.SdkHelper;
import ixdevia.ixdevia.control.SdkSettings;
import zennorio.sdk.core.player.PerfWriter;

/** 将播放器接口转发给 RTSA 播放器 */
public final class PlayerBridge extends PlayerFeature {
    /**
     * All calls forward to this StreamConsumer. perfRecorder writes only after launch opens it, and
     * quit closes it.
     */
    private final StreamConsumer player       = new StreamConsumer();
    private final PerfWriter perfRecorder = new PerfWriter();

    @Override
    protected void init() { }

    @Override
    public Object getOption(String name) {
        // The setting comes straight from AcsConfigEx, so launch's read of enableVideoPerf needs
        // that setting present as an Integer or the cast or unboxing throws.
        return AcsConfigEx.getSetting(name);
    }

    /** inputIdle 交给播放器处理，其余选项写入全局选项 */
    @Override
    public void setOption(String name, Object value) {
        // Only "inputIdle" reaches the player, and its value must be an Integer or the cast
        // throws. Every other name, including the userId and rootpath set in launch, goes to
        // the engine's settings.
        if (!name.equals("inputIdle"))
            AcsConfigEx.setSetting(name, value);
        else
            player.setInputIdle(((Integer) value).intValue());
    }

    @Override
    public int openCamera(int cameraId, MediaInfo profile) {
        return player.sendCameraFormat(cameraId, profile);
    }

    @Override
    public int openMicrophone(MediaInfo profile) {
        return player.sendMicrophoneFormat(profile);
    }

    @Override
    public MediaInfo readProfile(int index) {
        return player.getInfo(index);
    }

    @Override
    public void requestProfile(int index) {
        player.onSinkReady(index);
    }

    @Override
    public boolean setProfileGroup(int profileGroup) {
        player.forwardSinkEvent(profileGroup);
        // The result is always true; nothing from the consumer is checked.
        return true;
    }

    /** 写入网络配置与日志路径后启动播放器 */
    @Override
    public boolean launch(Bundle slot, Handler handler) {
        // Perf recording is opened only when enableVideoPerf is above zero.
        if (((Integer) getOption("enableVideoPerf")).intValue() > 0)
            perfRecorder.open(2);
        SdkSettings.PerfFlags perfFlags = SdkHelper.getSdkSettings().getPerfFlags();
        AcsConfigEx.AcsCfgNetwork network = AcsConfigEx.getNetwork();
        network.address = slot.getString("address");
        network.audioPort = slot.getInt("aport");
        // The external audio port mirrors the local one, so aport 5000 gives 5000 for both.
        network.audioExternalPort = network.audioPort;
        // A cameraPerf of zero or below falls back to socket type 7; a positive value such as 3 is
        // used as it is.
        network.audioSockType = (perfFlags.cameraPerf <= 0) ? 7 : perfFlags.cameraPerf;
        // The network settings are written natively before player.start, so they are in place when
        // the consumer starts.
        AcsConfigEx.nativeWriteNetwork(network);
        setOption("userId", slot.getString("userId"));
        setOption("rootpath", AcsConfig.getRootPath());
        // The log filter and path are put into the caller's own bundle, which is then handed to
        // the consumer along with the address, port and userId.
        slot.putInt("logFilter", 3);
        slot.putString("logPath", AcsConfig.getRootPath());
        player.start(slot, handler);
        // launch reports true whatever start does.
        return true;
    }

    @Override
    public void notifyFirstFrame() {
        player.pushStats();
    }

    @Override
    public void setPlayCallback(AcsPlayer.PlayCallback playerCb) {
        player.callback = playerCb;
    }

    @Override
    public void sendJsonInfo(JSONObject jsonInfo) {
        player.sendExtendEvent(jsonInfo);
    }

    @Override
    public boolean pause(boolean yes) {
        player.sendPauseStreaming(yes);
        return true;
    }

    @Override
    public void stop(int phase, String path) {
        player.onConnectionError(phase, path);
        // The phase and path go to the consumer as a connection error before cleanup; unlike quit,
        // this leaves the perf file open.
        player.cleanup();
    }

    @Override
    public void quit() {
        player.release();
        perfRecorder.close();
    }

    @Override
    public void setRecordCallback(AcsPlayer.RecordCallback recorderCb) {
        player.recordCallback = recorderCb;
    }

    @Override
    public void fillPerf(int peerId, AcsStatistic.AcsPerf perf, int result) {
        // Ticks are filled for every peer, but only peer 2's perf is written to the file.
        PerfWriter.fillTicks(perf, result);
        if (peerId == 2)
            perfRecorder.writePerf(perf);
    }

    @Override
    public void setCtrlCallback(AcsPlayer.CtrlCallback ctrlcCb) { }

    @Override
    public void resetPlayer() { }

    @Override
    public void handleInputEvent(byte[] bundleData, int result) { }

    @Override
    public int sendStream(int trackId, StreamSample dataUnit) {
        dataUnit.trackId = trackId;
        // The consumer's 0 is mapped to 1, and any other code to -1.
        return (player.sendAudioSample(dataUnit) == 0) ? 1 : -1;
    }

    @Override
    public int submitFile(int trackId, String path, String name, int offset) {
        // Each call builds a fresh uploader for this path and name and returns its result for the
        // given offset.
        return new ConsumerFileUploader(player, path, name).uploadFile(offset);
    }

    /** 仅接受轨道 1 的帧 */
    @Override
    public int submitFrame(int trackId, FrameSample dataUnit) {
        // Frames on any other track get -1 without reaching the consumer.
        if (trackId == 1) {
            dataUnit.trackId = trackId;
            return (player.sendAudioFrame(dataUnit) == 0) ? 1 : -1;
        }
        return -1;
    }

    @Override
    public void handleTextInput(String text) { }

    @Override
    public void handleKeyEvent(AcsInput.KeySample keyEv) {
        player.sendKey(keyEv);
    }

    @Override
    public void handleTouchEvent(AcsInput.TouchSample touchEv) {
        player.sendTouch(touchEv);
    }

    @Override
    public void handleSensorEvent(AcsInput.SensorSample sensorEv) {
        player.sendSensor(sensorEv);
    }

    @Override
    public void setWindowSize(int width, int height) { }

    @Override
    public void requestIframe() {
        player.sendForceIframe();
    }

    @Override
    public void setPlayTracks(int trackGroup) {
        player.onStateChanged(trackGroup);
    }

    @Override
    public void recordPerf(AcsStatistic.AcsPerf perf, int flags) {
        PerfWriter.stampTick(perf, flags);
    }

    @Override
    public void acquireControl() { }

    @Override
    protected void release() { }

    @Override
    public void reportPerf(int arg, AcsStatistic.AcsPerf perf, int result) { }

    @Override
    public void transferAdmin(boolean admin) { }

    @Override
    public void grantControl(int[] slotIds) { }

    @Override
    public void kickOut(int[] slotIds) { }

    @Override
    public Slot getSlotInfo() {
        return player.buildSlot();
    }
}
