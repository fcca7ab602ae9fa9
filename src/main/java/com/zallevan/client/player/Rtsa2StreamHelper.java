/*
 * Decides, per user, whether playback uses RTSA or the box-stream path (PLAYER_ACS). On a player
 * error, handleRtsaError classifies it and reads RetryHelper's retry count. It then either records
 * a switch time and returns 6660, or records the count and returns 6670. resolveRetryAction turns
 * those codes into a player type. On a later launch, checkOnLaunch reads the stored record: once
 * the timeout has passed it removes the record and forces RTSA, and inside the timeout it forces
 * ACS. Records live in a static map that BundleCacheHelper persists to SharedPreferences after
 * each change, and init must run first to load it.
 */
package com.zallevan.client.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.request.RequestFactory;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.utils.Log2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ixdevia.launcher.PlayerLauncher;

/**
 * RTSA 播放出错次数超过上限时自动切换到 boxstream，
 * 并在超时时间内继续使用 boxstream，超时后切回 rtsa。
 */
public final class Rtsa2StreamHelper {

    /**
     * Keyed by userPhoneId, or userId when that is empty. Each Bundle holds "count" (int) and
     * "changeTime" (epoch milliseconds as a string, "0" when no switch happened).
     */
    private static Map<String, Bundle> records;
    /**
     * Set by init and passed to every save, so saves before init have no preferences to write to.
     */
    private static SharedPreferences prefs;
    //检测总开关
    private boolean enabled = true;

    //失败超过几次切boxstream
    private int maxRetryCount = 1;

    //切换到boxstream后，超过多久(ms)切回rtsa
    private int timeoutMillis = 30 * 60 * 1000;


    /**
     * The single instance is created by InstanceHolder on the first getInstance call, relying on
     * JVM class initialisation for thread safety.
     */
    private Rtsa2StreamHelper() {
    }

    public static Rtsa2StreamHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 设置 配置
     *
     * @param enabled    总开关
     * @param maxRetry   最大允许错误次数
     * @param maxTimeout 如果切换到boxstream，在多久(分钟)内切回rtsa
     */
    public void setConfig(boolean enabled, int maxRetry, int maxTimeout) {
        this.enabled = enabled;
        maxRetryCount = maxRetry;
        // Converts minutes to milliseconds, e.g. 30 becomes 1,800,000; int arithmetic holds only
        // up to 35,791 minutes.
        timeoutMillis = maxTimeout * 1000 * 60;
        // The three values are concatenated with no separator, e.g. true, 1 and 1800000 appear as
        // "true11800000".
        com.zallevan.client.trace.Rtsa2StreamTracer.getInstance().uploadTraceBehavior(null
                , String.format(" 设置参数值: " + this.enabled + maxRetryCount + timeoutMillis));
    }

    public void init(Context context) {
        Log2.info("Rtsa2StreamHelper", "---- init ------ ");
        try {
            prefs = context.getSharedPreferences(context.getPackageName() + "_rtsa2stream", Context.MODE_PRIVATE);
            // If this throws, records may stay null; saveRecord creates a fresh map on demand.
            records = internal.client.core.cache.BundleCacheHelper.getInstance().load(prefs, "SpRtsa2Stream");
            printRecords();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断 rtsa类型 且是rtspclient 错误，则 把记录到map集合中
     *
     * @return ERR_CODE_RTSA2STREAM 表示切换 boxstream，ERR_CODE_RTSA_AUTO_RETRY 表示重试，否则 -1
     */
    public int handleRtsaError(int msgWhat, AcsPlayer.AcsArgs args) {

        try {
            // When disabled, the caller gets -1, meaning neither a switch nor an automatic retry.
            if (!enabled) {
                com.zallevan.client.trace.Rtsa2StreamTracer.getInstance().uploadTraceBehavior(PlayerLauncher.getInstance().getRequestBundle()
                        , "未启用 Rtsa2Stream 切换功能 ");
                return -1;
            }

            if (isRtsaError(msgWhat, args)) {
                Log2.info("Rtsa2StreamHelper", "onRtsaError begin ");

                Bundle data = PlayerLauncher.getInstance().getRequestBundle();
                Log2.info("Rtsa2StreamHelper", " onRtsaError " + data.toString());
                String phoneId = data.getString("userPhoneId");
                Log2.info("Rtsa2StreamHelper", "userPhoneId " + phoneId);
                // Without either id there is no key to store a record under, so nothing is
                // recorded.
                if (TextUtils.isEmpty(phoneId)) {
                    // userPhoneId为空，则取userId
                    phoneId = data.getString("userId");
                    if (TextUtils.isEmpty(phoneId)) {
                        return -1;
                    }
                }

                Bundle record = null;
                if (records != null && records.size() > 0) {
                    record = records.get(phoneId);
                }

                int currCount = 0;
                if (record == null) {
                    record = new Bundle();
                    Log2.info("Rtsa2StreamHelper", " first crate ");
                } else {
                    currCount = record.getInt("count");
                    Log2.info("Rtsa2StreamHelper", " get last count " + currCount);
                }

                // The decision uses RetryHelper's current retry count. With maxRetryCount 1, a
                // count of 1 returns 6670 (retry) and a count of 2 returns 6660 (switch).
                currCount = RetryHelper.getInstance().getRetryCount();
                Log2.info("Rtsa2StreamHelper", "onRtsaError count " + currCount + ", getRetryCount = " + RetryHelper.getInstance().getRetryCount());

                if (currCount > maxRetryCount) {
                    boolean isTransfer = RetryHelper.getInstance().isRetrying();
                    Log2.info("Rtsa2StreamHelper", "onRtsaError isTransfering " + isTransfer);

                    // Stamping the switch time lets checkOnLaunch and hasRecentRtsaErrorRecord
                    // measure the box-stream window from it.
                    record.putString("changeTime", String.valueOf(System.currentTimeMillis()));
                    record.putInt("count", currCount);
                    saveRecord(phoneId, record);
                    cloudplay.sdk.core.cache.PlayerLicenseCache.getInstance().invalidate(data);
                    // Remembering 6660 as the last retry code lets resolveRetryAction keep the box
                    // stream when the next code is 6670.
                    RetryHelper.getInstance().updateLastRetryCode(ERR_CODE_RTSA2STREAM);
                    Log2.info("Rtsa2StreamHelper", " onRtsaError notify ERR_CODE_RTSA2STREAM ");
                    com.zallevan.client.trace.Rtsa2StreamTracer.getInstance().uploadTraceBehavior(data
                            , String.format("RtsaError 发生次数 (%s 次), 自动切换 BoxStream ", "" + currCount));

                    return ERR_CODE_RTSA2STREAM;

                } else {
                    record.putInt("count", currCount);
                    // Writing "0" as changeTime makes the elapsed time roughly the current epoch,
                    // so this record never counts as a recent switch.
                    record.putString("changeTime", String.valueOf(0));
                    saveRecord(phoneId, record);

                    com.zallevan.client.trace.Rtsa2StreamTracer.getInstance().uploadTraceBehavior(data
                            , String.format("RtsaError (%s, %s) 发生次数 (%s 次)", "" + msgWhat, args.msg, "" + currCount));
                    cloudplay.sdk.core.cache.PlayerLicenseCache.getInstance().invalidate(data);

                    Log2.info("Rtsa2StreamHelper", " onRtsaError notify ERR_CODE_RTSA_AUTO_RETRY ");
                    return ERR_CODE_RTSA_AUTO_RETRY;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Rtsa2Stream 的错误 code
     */
    private static final int ERR_CODE_RTSA2STREAM = 6660;

    /**
     * Rtsa 返回重试的 code
     */
    private static final int ERR_CODE_RTSA_AUTO_RETRY = 6670;

    /**
     * 是否为 RTSA 错误
     */
    private boolean isRtsaError(int msgWhat, AcsPlayer.AcsArgs args) {
        // Codes 6 and -998 count only when the message mentions "RTSA", while -989 counts
        // regardless of the message.
        if (msgWhat == 6 || msgWhat == -998) {
            String msg = args.msg;
            Log2.info("Rtsa2StreamHelper", "args.msg  " + msg);
            if (!TextUtils.isEmpty(msg) && msg.contains("RTSA")) {
                return true;
            }
        }

        if (msgWhat == -989) {
            return true;
        }

        return false;
    }

    private void printRecords() {
        if (records != null && records.size() > 0) {
            for (Map.Entry<String, Bundle> stringBundleEntry : records.entrySet()) {
                String key = stringBundleEntry.getKey();
                Bundle value = stringBundleEntry.getValue();
                if (value != null) {
                    Log2.info("Rtsa2StreamHelper", "===> print key " + key + ",  count " + value.getInt("count")
                            + ", " + value.getString("changeTime"));
                }
            }
        }
    }

    /**
     * 首次判断 是否有过 rtsa 错误，
     * 有 -> 走boxstream
     *
     * @param localData bundle
     */
    public void checkOnLaunch(Bundle localData) {
        try {
            Log2.info("Rtsa2StreamHelper", "onLaunchCheckRtsa2Stream entry  " + localData.toString());
            if (!enabled) {
                com.zallevan.client.trace.Rtsa2StreamTracer.getInstance().uploadTraceBehavior(localData
                        , "未启用 Rtsa2Stream 切换功能 ");
                Log2.info("Rtsa2StreamHelper", "onLaunchCheckRtsa2Stream disable return ");
                return;
            }

            String phoneId = localData.getString("userPhoneId");
            if (TextUtils.isEmpty(phoneId)) {
                phoneId = localData.getString("userId");
            }

            Log2.info("Rtsa2StreamHelper", "onLaunchCheckRtsa2Stream step0 " + phoneId);
            if (TextUtils.isEmpty(phoneId) || !enabled) {
                Log2.info("Rtsa2StreamHelper", "onLaunchCheckRtsa2Stream not to do sth ");
                return;
            }

            Log2.info("Rtsa2StreamHelper", "onLaunchCheckRtsa2Stream step1 ");
            // This check runs first because isOverTime also deletes an expired record, which then
            // lets the launch fall back to RTSA.
            boolean isOverTime = isOverTime(phoneId);
            Log2.info("Rtsa2StreamHelper", "onLaunchCheckRtsa2Stream isOverTime " + isOverTime);
            if (isOverTime) {
                Log2.info("Rtsa2StreamHelper", "onLaunchCheckRtsa2Stream with rtsa " + phoneId);
                cloudplay.sdk.core.cache.PlayerLicenseCache.getInstance().invalidate(localData);
                CloudAppClient.setPlayerType(PlayerType.PLAYER_RTSA);
                com.zallevan.client.trace.Rtsa2StreamTracer.getInstance().uploadTraceBehavior(localData
                        , "上一次rtsa2stream切换已超过30分钟, 重新切回rtsa");
                Log2.info("Rtsa2StreamHelper", "setPlayerType PLAYER_RTSA ");
            } else {
                // This branch is reached only inside the timeout window with a count above the
                // limit, and keeps the user on the box stream.
                if (hasRecentRtsaErrorRecord(phoneId)) {
                    Log2.info("Rtsa2StreamHelper", "onLaunchCheckRtsa2Stream with boxstream " + phoneId);
                    CloudAppClient.setPlayerType(PlayerType.PLAYER_ACS);
                    Log2.info("Rtsa2StreamHelper", "setPlayerType PLAYER_ACS ");

                    com.zallevan.client.trace.Rtsa2StreamTracer.getInstance().uploadTraceBehavior(localData
                            , "上一次rtsa2stream切换未超过30分钟, 继续走boxstream");

                } else {
                    // Without a qualifying record, the player type is left as is.
                    Log2.info("Rtsa2StreamHelper", "setPlayerType use default is "
                            + RequestFactory.getPlayerType());
                    // 走默认RequestFactory.getPlayerType();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void release() {
    }

    /**
     * RETRY 策略下
     * 1、本次是6660，则切换到Boxstream
     * 2、如果上一次是6660发生的，本次类型是6670，说明直接走boxstream
     */
    public int resolveRetryAction(int lastRetryCode, int retryCode) {
        // Trace: (any, 6660) sets ACS and returns 6660; (6660, 6670) sets ACS, stores 6660 again
        // and returns 6660; any other pair returns retryCode unchanged and does not touch the
        // player type.
        Log2.error("Rtsa2StreamHelper", " ------ action RETRY -----" + lastRetryCode + ", " + retryCode);
        if (retryCode == ERR_CODE_RTSA2STREAM) {
            CloudAppClient.setPlayerType(PlayerType.PLAYER_ACS);
            Log2.info("Rtsa2StreamHelper", " doTerminateRetryPrefer rtsa2stream 1 setPlayerType player_acs ");
        } else if (lastRetryCode == ERR_CODE_RTSA2STREAM && retryCode == ERR_CODE_RTSA_AUTO_RETRY) {
            // 已切回Boxstream
            CloudAppClient.setPlayerType(PlayerType.PLAYER_ACS);
            Log2.info("Rtsa2StreamHelper", " doTerminateRetryPrefer rtsa2stream 2 setPlayerType player_acs ");
            RetryHelper.getInstance().updateLastRetryCode(ERR_CODE_RTSA2STREAM);
            return lastRetryCode;
        }

        return retryCode;
    }

    /**
     * 是否已超过切换超时时间
     *
     * @return true 表示已超时且次数超过上限，记录已被移除
     */
    private boolean isOverTime(String deviceId) {
        // Example with the 30-minute default: switched at T with count 2 and maxRetryCount 1,
        // checked at T+31 min. The elapsed 1,860,000 exceeds 1,800,000, so the record is removed
        // and persisted, and true is returned. A non-numeric changeTime throws, and the exception
        // is caught in checkOnLaunch.
        if (TextUtils.isEmpty(deviceId)) {
            return false;
        }

        if (records != null) {
            Bundle info = findRecord(deviceId);
            if (info != null) {
                int count = info.getInt("count");
                String changeTime = info.getString("changeTime");
                if (!TextUtils.isEmpty(changeTime)) {
                    long myChangeTime = Long.parseLong(changeTime);
                    long leftTime = System.currentTimeMillis() - myChangeTime;
                    Log2.info("Rtsa2StreamHelper", "check entryTime = " + myChangeTime
                            + ", leftTime " + leftTime + ", MAX_TIME_OUT_IN_STREAM " + timeoutMillis
                            + ", count = " + count);
                    if (leftTime > timeoutMillis && count > maxRetryCount) {
                        removeRecord(deviceId);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * 是否有最近一次rtsa记录
     * 有(且次数大于maxCount + 时间小于规定时间) -> 走Boxstream
     *
     * @param deviceId uid
     * @return true 表示有这条记录
     */
    private boolean hasRecentRtsaErrorRecord(String deviceId) {
        // A missing "count" defaults to -1 and fails the count > 0 test, so the record is treated
        // as absent.
        if (TextUtils.isEmpty(deviceId) || records == null || records.size() == 0) {
            return false;
        }

        boolean rs = false;
        if (records.containsKey(deviceId)) {
            Bundle bundle = records.get(deviceId);
            if (bundle != null) {
                int count = bundle.getInt("count", -1);
                String tt = bundle.getString("changeTime");
                if (!TextUtils.isEmpty(tt)) {
                    long changeTime = Long.parseLong(tt);
                    if (count > 0) {
                        long leftTime = System.currentTimeMillis() - changeTime;
                        Log2.info("Rtsa2StreamHelper", "isHasRtsaErrTransferRecord leftTime " + leftTime);
                        // Both limits must hold: more errors than maxRetryCount, and less elapsed
                        // time than timeoutMillis since the switch.
                        if (count > maxRetryCount && leftTime < timeoutMillis) {
                            rs = true;
                        }
                    }
                }
            }
        }
        return rs;
    }


    /**
     * Scans the entries for an equal key, giving the same result as records.get(deviceId).
     */
    private Bundle findRecord(String deviceId) {
        if (records != null && !TextUtils.isEmpty(deviceId)) {
            for (Map.Entry<String, Bundle> stringBundleEntry : records.entrySet()) {
                String key = stringBundleEntry.getKey();
                if (deviceId.equals(key)) {
                    return stringBundleEntry.getValue();
                }
            }
        }
        return null;
    }

    private void removeRecord(String myTag) {
        if (records != null && !TextUtils.isEmpty(myTag) && records.containsKey(myTag)) {
            records.remove(myTag);
            // The whole map is rewritten under "SpRtsa2Stream", so the removal survives a restart.
            internal.client.core.cache.BundleCacheHelper.getInstance().save(prefs, "SpRtsa2Stream", records);
        }
    }

    private static class InstanceHolder {
        private static final Rtsa2StreamHelper INSTANCE = new Rtsa2StreamHelper();
    }

    private void saveRecord(String deviceId, Bundle data) {
        Log2.info("Rtsa2StreamHelper", "writeDataToSp  userPhoneId " + deviceId + ", " + data.toString());
        if (records == null) {
            // A ConcurrentHashMap is created only when loading failed or init never ran.
            records = new ConcurrentHashMap<>();
        }
        // Replaces any earlier record for the same id, then persists the whole map.
        records.put(deviceId, data);
        internal.client.core.cache.BundleCacheHelper.getInstance().save(prefs, "SpRtsa2Stream", records);
    }
}
