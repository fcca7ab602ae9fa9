/*
 * Abstract player backend with two fixed implementations, the native feature and PlayerBridge,
 * each created in its own holder class on first access. selectFeature picks the one that
 * getInstance returns and records the type that setupMediaDefaults and setupMediaTracks use to
 * choose filter feature codes. initAll and releaseAll always act on both implementations, whatever
 * is selected. The instance starts null, so selectFeature must run before getInstance or the
 * PlayerConfig helpers are used.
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

import acs.client.sdk.rtsa.PlayerBridge;

public abstract class PlayerFeature {
    /**
     * Null until selectFeature succeeds, and set back to null when selectFeature gets an invalid
     * type.
     */
    private static PlayerFeature instance;
    /**
     * Starts at 0, so before any selection the media setup methods pick the non-bridge codes.
     */
    private static int featureType;

    /**
     * 0 selects the native feature and 1 the bridge. Any other value clears instance and throws
     * RuntimeException, yet featureType keeps that value; for example, after selectFeature(2),
     * setupMediaDefaults still picks 100.
     */
    public static final void selectFeature(int type) {
        featureType = type;
        switch (featureType) {
            case 0:
                instance = NativeFeatureHolder.instance;
                break;
            case 1:
                instance = BridgeFeatureHolder.instance;
                break;
            default:
                instance = null;
                throw new RuntimeException("Invalid Feature");
        }
    }

    protected abstract void init();

    protected abstract void release();

    /**
     * Synchronized on the PlayerFeature class. Accessing both holders creates both instances, even
     * if only one is ever selected.
     */
    public static final synchronized void initAll() {
        NativeFeatureHolder.instance.init();
        BridgeFeatureHolder.instance.init();
    }

    public static final synchronized void releaseAll() {
        NativeFeatureHolder.instance.release();
        BridgeFeatureHolder.instance.release();
    }

    public static void setupMediaDefaults() {
        // Type 1 gives 108; type 0 or any other value gives 100.
        int audioPlay = (featureType == 1) ? 108 : 100;
        com.cylara.acsdk.media.FilterManager.setAudioPlayFeature(audioPlay);
    }

    public static void setupMediaTracks() {
        // Type 1 gives 203 and 204; any other type gives 200 and 201.
        int audioRecord = featureType == 1 ? 203 : 200;
        int cameraRecord = featureType == 1 ? 204 : 201;
        com.cylara.acsdk.media.FilterManager.setAudioRecordFeature(audioRecord);
        com.cylara.acsdk.media.FilterManager.setCameraRecordFeature(cameraRecord);
    }

    public static final int getFeatureType() {
        return featureType;
    }

    public static final PlayerFeature getInstance() {
        return instance;
    }

    // Config
    public abstract Object getOption(String key);

    public abstract void setOption(String key, Object val);

    // Player
    public abstract boolean launch(Bundle extra, Handler uiHandler);

    public abstract void quit();

    public abstract void stop(int code, String message);

    public abstract boolean pause(boolean pause);

    public abstract void requestIframe();

    public abstract void setWindowSize(int width, int height);

    public abstract void handleInputEvent(byte[] data, int size);

    public abstract void handleTextInput(String text);

    public abstract void handleTouchEvent(AcsInput.TouchSample event);

    public abstract void handleKeyEvent(AcsInput.KeySample event);

    public abstract void handleSensorEvent(AcsInput.SensorSample event);

    public abstract void notifyFirstFrame();

    public abstract void fillPerf(int ts, AcsStatistic.AcsPerf perfs, int count);

    public abstract void resetPlayer();

    public abstract void recordPerf(AcsStatistic.AcsPerf perf, int size);

    public abstract void reportPerf(int ts, AcsStatistic.AcsPerf perf, int size);

    public abstract void sendJsonInfo(JSONObject obj);

    public abstract MediaInfo readProfile(int index);

    public abstract void requestProfile(int index);

    public abstract void setPlayTracks(int track);

    public abstract void setCtrlCallback(AcsPlayer.CtrlCallback callback);

    public abstract void setPlayCallback(AcsPlayer.PlayCallback callback);

    public abstract void setRecordCallback(AcsPlayer.RecordCallback callback);

    public abstract boolean setProfileGroup(int group);

    // Media
    public abstract int openCamera(int index, MediaInfo info);

    public abstract int openMicrophone(MediaInfo info);

    public abstract int sendStream(int type, StreamSample info);

    public abstract int submitFile(int type, String file, String format, int seamless);

    public abstract int submitFrame(int type, FrameSample frame);

    // Room
    public abstract Slot getSlotInfo();

    public abstract void acquireControl();

    public abstract void grantControl(int[] ids);

    public abstract void kickOut(int[] ids);

    public abstract void transferAdmin(boolean transfer);


    /**
     * The holder's class initialization runs once, on first access, so each implementation is
     * built at most once and only when first needed.
     */
    static class NativeFeatureHolder {
        static final PlayerFeature instance = new NativePlayerFeature();
    }

    static class BridgeFeatureHolder {
        static final PlayerFeature instance = new PlayerBridge();
    }
}
