/*
 * Reports which build variant is running by comparing fixed strings against the CHANNEL and
 * SERVICE_TYPE values in BuildConfig, and holds one shared group of cloud-app return codes. The
 * listed strings are all distinct, so at most one channel check and at most one service check is
 * true in a given build.
 */
package com.sq.sdk.zennorio;

import com.zallevan.client.api.CloudAppConst;

public final class Constants {
    private static final String PRO_9377 = "9377app";
    private static final String PRO_YNWC = "ynwancaiapp";
    private static final String PRO_BAIPAI = "baipaiapp";
    private static final String PRO_WANXIN = "wanxinapp";
    private static final String PRO_TIANLONG = "tianlongapp";
    private static final String PRO_SHANGSHI = "shangshiapp";
    private static final String PRO_NUT_CAR = "nutcarapp";
    private static final String PRO_DEMO_TEMP = "demotempapp";

    private static final String SERVICE_TYPE_RTSA = "boxrtsa";
    private static final String SERVICE_TYPE_STREAM = "boxstream";

    /**
     * Calling equals on the literal means a null BuildConfig.CHANNEL gives false instead of
     * throwing.
     */
    public static boolean is9377() {
        return PRO_9377.equals(BuildConfig.CHANNEL);
    }

    public static boolean isYNWC() {
        return PRO_YNWC.equals(BuildConfig.CHANNEL);
    }

    public static boolean isBP() {
        return PRO_BAIPAI.equals(BuildConfig.CHANNEL);
    }

    public static boolean isWX() {
        return PRO_WANXIN.equals(BuildConfig.CHANNEL);
    }

    public static boolean isTL() {
        return PRO_TIANLONG.equals(BuildConfig.CHANNEL);
    }

    public static boolean isSS() {
        return PRO_SHANGSHI.equals(BuildConfig.CHANNEL);
    }

    public static boolean isNUT() {
        return PRO_NUT_CAR.equals(BuildConfig.CHANNEL);
    }

    /**
     * Service type is read from a separate BuildConfig field, so any channel check can be true
     * alongside either service check.
     */
    public static boolean isBoxRTSA() {
        return SERVICE_TYPE_RTSA.equals(BuildConfig.SERVICE_TYPE);
    }

    public static boolean isBoxStream() {
        return SERVICE_TYPE_STREAM.equals(BuildConfig.SERVICE_TYPE);
    }

    /**
     * Collects the stream-server, RTSA and request error codes from CloudAppConst so callers can
     * test a returned code against one shared set.
     */
    public static final int[] FILTER_CODE_REBOOT_OK_DIALOG = new int[]{
            CloudAppConst.CLOUD_APP_RET_CODE_STRM_SERVER_ERROR, CloudAppConst.CLOUD_APP_RET_RTSA_ERROR, CloudAppConst.CLOUD_APP_RET_CODE_REQUEST_ERROR
    };
}
