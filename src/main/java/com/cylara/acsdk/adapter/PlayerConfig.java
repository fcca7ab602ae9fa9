/*
 * Keeps player settings as named options on the shared PlayerFeature instance, with each static
 * setter writing one key and each getter reading the same key back. applyBundle copies launch
 * extras from a Bundle and performance flags from the SDK settings into those options, and the
 * private setters are reached only through it.
 */
package com.cylara.acsdk.adapter;

import android.os.Bundle;

import org.json.JSONObject;

import ixdevia.ixdevia.control.SdkHelper;
import ixdevia.ixdevia.control.SdkSettings;

/**
 * 定义本地 Player配置部分
 **/
public abstract class PlayerConfig extends PlayerFeature {

    /**
     * Only applyBundle calls this, and only when the matching perf flag is zero or higher.
     */
    private static void setEnableAudioPerf(int mode) {
        PlayerFeature.getInstance().setOption("enableAudioPerf", mode);
    }
    private static void setEnableCtrlPerf(int mode) {
        PlayerFeature.getInstance().setOption("enableCtrlPerf", mode);
    }


    public static void setBoxId(String boxid) {
        PlayerFeature.getInstance().setOption("boxid", boxid);
    }

    public static String getBoxId() {
        return (String) PlayerFeature.getInstance().getOption("boxid");
    }

    /**
     * Bundle values are taken as given: a missing vencType becomes -1, a missing useHEVC becomes
     * false, and missing strings become null. A negative perf flag is skipped, so the option keeps
     * its earlier value; for example, ctrlPerf -1 leaves enableCtrlPerf alone, while ctrlPerf 2
     * stores 2.
     */
    public static void applyBundle(Bundle extra) {
        setVencType(extra.getInt("vencType", -1));
        setUseHevc(extra.getBoolean("useHEVC"));
        setTraceId(extra.getString("traceId"));
        setUserPhoneId(extra.getString("userPhoneId"));

        SdkSettings.PerfFlags flags = SdkHelper.getSdkSettings().getPerfFlags();
        if (flags.ctrlPerf >= 0) {
            setEnableCtrlPerf(flags.ctrlPerf);
        }
        if (flags.audioPerf >= 0) {
            setEnableAudioPerf(flags.audioPerf);
        }
        if (flags.videoPerf >= 0) {
            setEnableVideoPerf(flags.videoPerf);
        }
    }

    public static void setDevType(String type) {
        PlayerFeature.getInstance().setOption("devType", type);
    }

    public static int getEnableVideoPerf() {
        // The int cast unboxes an Integer, as setEnableVideoPerf stores; a stored value of another
        // type throws ClassCastException.
        return (int) PlayerFeature.getInstance().getOption("enableVideoPerf");
    }

    public static void setEnableVideoPerf(int mode) {
        PlayerFeature.getInstance().setOption("enableVideoPerf", mode);
    }

    public static void setExtraUserAgent(JSONObject UAEx) {
        PlayerFeature.getInstance().setOption("extraUserAgent", UAEx);
    }

    public static void setFrameAspect(int aspect) {
        PlayerFeature.getInstance().setOption("frameAspect", aspect);
    }

    public static int getFrameAspect() {
        return (int) PlayerFeature.getInstance().getOption("frameAspect");
    }

    public static void setInputIdle(int second) {
        PlayerFeature.getInstance().setOption("inputIdle", second);
    }

    public static void setNetworkType(int networkType) {
        PlayerFeature.getInstance().setOption("networkType", networkType);
    }


    /**
     * Stored under the same playTracks key that getPlayTracks reads back.
     */
    public static void storePlayTracks(int playTracks) {
        PlayerFeature.getInstance().setOption("playTracks", playTracks);
    }

    public static int getPlayTracks() {
        return (int) PlayerFeature.getInstance().getOption("playTracks");
    }

    public static int getPeerDisplayRotation() {
        return (int) PlayerFeature.getInstance().getOption("peerDisplayRotation");
    }

    private static void setUserPhoneId(String id) {
        PlayerFeature.getInstance().setOption("userPhoneId", id);
    }

    private static void setVencType(int vencType) {
        PlayerFeature.getInstance().setOption("vencType", vencType);
    }

    public static int getVencType() {
        // Reads the value applyBundle wrote, which is -1 when the Bundle had no vencType.
        return (int) PlayerFeature.getInstance().getOption("vencType");
    }

    private static void setTraceId(String id) {
        PlayerFeature.getInstance().setOption("traceId", id);
    }

    public static void setUseHevc(boolean flag) {
        PlayerFeature.getInstance().setOption("useHEVC", flag);
    }

    public static void setDefaultProfileGroup(int group) {
        PlayerFeature.getInstance().setOption("defaultProfileGroup", group);
    }
}
