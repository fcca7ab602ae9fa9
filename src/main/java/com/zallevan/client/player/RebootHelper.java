/*
 * Tracks cloud-phone devices through a reboot and reports each step as a reboot_progress JSON
 * message through PlayerEventHub. init starts a background HandlerThread, loads the per-device
 * Bundle map from private SharedPreferences and resumes checks for unfinished entries.
 * onRebootResult adds an entry after a successful reboot reply and schedules the first check 30
 * seconds later. Each check either ends the entry (FINISH, FAILURE or NONE) or reports REBOOTING,
 * reconnects the device and queues itself again 5 seconds later. Every reported status passes
 * through updateCache, which persists the map on status changes.
 */
package com.zallevan.client.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.utils.SpUtils;
import com.cylara.utils.AppInitializer;
import com.cylara.utils.Log2;

import internal.client.core.cache.BundleCacheHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RebootHelper implements Handler.Callback {

    private final static String TAG = "RebootHelper";
    /**
     * The what code of the queued per-device checks; releaseEntry and destroy remove the pending
     * ones.
     */
    private final static int CHECK_REBOOT_MESSAGE = 5001;
    /**
     * 5 * 60 * 1000 = 300000 ms, compared against the time elapsed since the entry's maxTrialTime.
     */
    private static final long MAX_TRIAL_TIME = 5 * 60 * 1000;

    /**
     * Keyed by userPhoneId. Each Bundle holds token, userPhoneId, status and maxTrialTime, which
     * is the start timestamp of the current window and not a limit. The map is null before init
     * and after destroy.
     */
    private Map<String, Bundle> rebootCache;

    private HandlerThread handlerThread;

    /**
     * Created once in init and bound to handlerThread's looper, so checks run off the caller's
     * thread. Later init calls keep it as is.
     */
    private Handler handler;

    /**
     * Set in init and used with cacheFileName for every save of rebootCache.
     */
    private SharedPreferences prefs;

    private String cacheFileName = "rebootCfg";

    private static class InstanceHolder {
        private static final RebootHelper INSTANCE = new RebootHelper();
    }

    ;

    /**
     * The ints in status are what gets stored under "status" in each entry and sent as "status" in
     * progress JSON.
     */
    public enum RebootState {

        READY(-1),
        REBOOTING(0),
        FINISH(1),
        FAILURE(2),
        NONE(3);

        private int status;

        RebootState(int status) {
            this.status = status;
        }
    }

    /**
     * Runs inside init right after loading the saved map. With saved entries, it resumes checks
     * for those still in progress. With no saved entries, it instead connects every known user
     * phone that is not ready, using an empty token.
     */
    private void initCheck() {
        Log2.info(TAG, "onInitCheck ");
        if (rebootCache != null && rebootCache.size() > 0) {
            Log2.info(TAG, "onInitCheck size " + rebootCache.size());
            // The loop iterates over a copy, because checkReboot can call releaseEntry and remove
            // entries from rebootCache while the loop runs. Iterating the live map would then
            // throw ConcurrentModificationException.
            Set<Map.Entry<String, Bundle>> set = new HashMap<String, Bundle>(rebootCache).entrySet();
            Iterator<Map.Entry<String, Bundle>> it = set.iterator();
            while (it.hasNext()) {
                Map.Entry<String, Bundle> entry = it.next();
                String userPhoneId = entry.getKey();
                Bundle bundle = entry.getValue();
                if (bundle != null) {
                    // A missing status reads as Integer.MIN_VALUE, which matches none of the three
                    // states below, so that entry is skipped.
                    int lastStatus = bundle.getInt("status", Integer.MIN_VALUE);
                    Log2.info(TAG, "onInitCheck lastStatus " + lastStatus);
                    // Only READY (-1), REBOOTING (0) and FAILURE (2) are resumed, so a saved
                    // FAILURE gets a fresh attempt. FINISH (1) and NONE (3) are skipped.
                    if (lastStatus != RebootState.READY.status
                            && lastStatus != RebootState.FAILURE.status
                            && lastStatus != RebootState.REBOOTING.status)
                        continue;
                    String userPhoneIp = SpUtils.getIP(userPhoneId);
                    if (!TextUtils.isEmpty(userPhoneIp)) {
                        // Resetting the start time gives a resumed entry a full five-minute window
                        // measured from app start.
                        bundle.putLong("maxTrialTime", System.currentTimeMillis());
                        checkReboot(userPhoneId);
                    } else {
                        Log2.info(TAG, " Not found the userPhone ip ");
                    }
                }
            }
        } else {
            Map<String, String> userPhoneInfoMap = SpUtils.getUserPhoneInfoMap();
            if (userPhoneInfoMap != null && userPhoneInfoMap.size() > 0) {
                Set<Map.Entry<String, String>> set = userPhoneInfoMap.entrySet();
                Iterator<Map.Entry<String, String>> it = set.iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    // The device ids are the map's values, not its keys.
                    String userPhoneId = entry.getValue();
                    if (TextUtils.isEmpty(userPhoneId))
                        continue;
                    try {
                        // The catch handles the JSONException that connectWs declares; a device
                        // found ready is left alone.
                        boolean ready = PlayerEventHub.isDeviceReady(userPhoneId);
                        if (!ready) {
                            connectWs(userPhoneId, "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Builds a single-device connect request holding the user id, token, fixed compression 1 and
     * quality 100, and the device's address, port and box id from SpUtils. It then passes the
     * request to CloudAppClient.connectDevices along with the value 60.
     */
    private void connectWs(String userPhoneId, String token) throws JSONException {
        Log2.info(TAG, "detectConnectWs " + userPhoneId);
        String screenshotPath = null;
        // The screenshot folder sits under the app's external Documents directory. That path is
        // only resolved when a context exists and the SDK is KitKat or later.
        if (AppInitializer.getContext() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            screenshotPath = AppInitializer.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/screenshots";
        }
        //  connect ws
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("userId", userPhoneId);
        jsonObject.put("token", token);
        jsonObject.put("compressRatio", 1);
        jsonObject.put("quality", 100);
        JSONArray jsonArray = new JSONArray();
        JSONObject deviceObj = new JSONObject();
        deviceObj.put("userPhoneId", userPhoneId);
        deviceObj.put("screenshotPath", screenshotPath + "/" + userPhoneId + ".png");
        deviceObj.put("address", SpUtils.getIP(userPhoneId));
        deviceObj.put("aport", SpUtils.getPort(userPhoneId));
        deviceObj.put("deviceId", SpUtils.getBoxId(userPhoneId));
        jsonArray.put(deviceObj);
        jsonObject.put("devices", jsonArray);
        CloudAppClient.connectDevices(jsonObject, 60);
    }

    public static RebootHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private RebootHelper() {
    }

    /**
     * Persists a status only on a transition, or when the old status is READY or absent (read as
     * Integer.MAX_VALUE). For example, the first REBOOTING report after READY saves, but every
     * later REBOOTING report sees 0 == 0 and only logs. Ids with no entry are ignored.
     */
    private void updateCache(String userPhoneId, int lastStatus) {
        Bundle bundle = rebootCache.get(userPhoneId);
        if (bundle != null) {
            int oldStatus = bundle.getInt("status", Integer.MAX_VALUE);
            Log2.info(TAG, "lastStatus " + oldStatus);
            // The READY clause matters for a new entry: onRebootResult stores it already marked
            // READY and then reports READY. Without this clause, that first report would match the
            // old status and never be saved.
            if (lastStatus != oldStatus || oldStatus == RebootState.READY.status
                    || oldStatus == Integer.MAX_VALUE) {
                // For FINISH, the entry leaves the map before the save, so the saved map no longer
                // holds this device. For FAILURE and NONE, the entry is saved with that status,
                // and checkReboot only removes it from memory afterwards.
                if (lastStatus == RebootState.FINISH.status) {
                    releaseEntry(userPhoneId);
                }
                Log2.info(TAG, "updateCache writeToCache ..." + lastStatus);
                bundle.putInt("status", lastStatus);
                BundleCacheHelper.getInstance().save(prefs, cacheFileName, rebootCache);
            } else {
                Log2.info(TAG, "same the status ...");
            }
        }
    }

    /**
     * Removes the device from the in-memory map only; it does not save. Once no device remains, it
     * cancels all queued checks.
     */
    private void releaseEntry(String userPhoneId) {
        Log2.info(TAG, "---- release entry --- ");
        if (!TextUtils.isEmpty(userPhoneId) && rebootCache.size() > 0) {
            if (rebootCache.containsKey(userPhoneId)) {
                rebootCache.remove(userPhoneId);
            }
        }
        Log2.info(TAG, " device size " + rebootCache.size());
        if (rebootCache.size() == 0) {
            Log2.info(TAG, "---- removeMessages --- ");
            if (handler != null) {
                handler.removeMessages(CHECK_REBOOT_MESSAGE);
            }
        }
    }

    /**
     * Drops the map, cancels queued checks and stops the thread. quitSafely (API 18+) lets
     * messages that are already due finish, while quit drops them. Since handler becomes null, a
     * later init builds a new thread.
     */
    public synchronized void destroy() {
        Log2.info(TAG, "---- destroy --- ");
        if (rebootCache != null) {
            rebootCache.clear();
            rebootCache = null;
        }
        if (handler != null) {
            handler.removeMessages(CHECK_REBOOT_MESSAGE);
            handler = null;
        }
        if (handlerThread != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
            handlerThread = null;
        }
    }

    /**
     * A null context is ignored. Calling init again keeps the existing thread but reloads the map
     * from the saved copy, replacing any in-memory entries, and then runs initCheck.
     */
    public synchronized void init(Context ctx) {
        if (ctx == null) return;
        Log2.info(TAG, "------ init ----");
        if (handler == null) {
            handlerThread = new HandlerThread("RebootHelper");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper(), this);
        }
        // The preferences file name is the package name plus "_reboot", kept private to the app.
        prefs = ctx.getSharedPreferences(ctx.getPackageName() + "_reboot", Context.MODE_PRIVATE);
        rebootCache = BundleCacheHelper.getInstance().load(prefs, cacheFileName);
        initCheck();
    }

    /**
     * True only when the device has an entry whose status is READY or REBOOTING. A missing entry,
     * another status or any exception gives false.
     */
    public boolean isDeviceRebooting(String userPhoneId) {
        try {
            if (!TextUtils.isEmpty(userPhoneId) && rebootCache != null) {
                Bundle bundle = rebootCache.get(userPhoneId);
                if (bundle != null) {
                    int lastStatus = bundle.getInt("status", Integer.MIN_VALUE);
                    Log2.info(TAG, "isDeviceRebooting status " + lastStatus);
                    if (lastStatus == RebootState.READY.status || lastStatus == RebootState.REBOOTING.status) {
                        Log2.info(TAG, "isDeviceRebooting return  ");
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public synchronized boolean handleMessage(Message msg) {
        switch (msg.what) {
            case CHECK_REBOOT_MESSAGE:
                Log2.info(TAG, "CHECK_REBOOT doing ...... ");
                checkReboot(msg.obj);
                break;
        }
        return false;
    }

    // Polls the device every 5 seconds until it is ready, unreachable or MAX_TRIAL_TIME has passed.
    private boolean checkReboot(Object obj) {
        // Returns false with no report when the map is null or empty, or when no id is given.
        if (rebootCache != null && rebootCache.size() != 0 && obj != null) {
            try {
                String userPhoneId = (String) obj;
                Bundle bundle = this.rebootCache.get(userPhoneId);
                // An id with no entry throws here; the catch swallows it and the method returns
                // false without reporting.
                Log2.info(TAG, "doCheckReboot --- " + bundle.toString());
                long maxTrialTime = bundle.getLong("maxTrialTime", 0);
                // For example, an entry started at T and checked at T + 301000 ms gives a
                // timeSpent of 301000. That exceeds 300000, so the check reports FAILURE. A
                // missing start time reads as 0, which makes timeSpent the full clock value and
                // fails at once.
                long timeSpent = System.currentTimeMillis() - maxTrialTime;
                Log2.info(TAG, "doCheckReboot spentTime " + timeSpent);
                String userPhoneIP = SpUtils.getIP(userPhoneId);
                // With no stored IP the device cannot be probed, so the check reports NONE and
                // drops the entry.
                if (TextUtils.isEmpty(userPhoneIP)) {
                    reportProgress(userPhoneId, RebootState.NONE.status, timeSpent);
                    releaseEntry(userPhoneId);
                    return false;
                }
                if (timeSpent > MAX_TRIAL_TIME) {
                    Log2.info(TAG, "reboot timeout return failure ");
                    reportProgress(userPhoneId, RebootState.FAILURE.status, timeSpent);
                    releaseEntry(userPhoneId);
                    return false;
                } else {
                    boolean ready = PlayerEventHub.isDeviceReady(userPhoneId);
                    if (ready) {
                        reportProgress(userPhoneId, RebootState.FINISH.status, timeSpent);
                        releaseEntry(userPhoneId);
                        return true;
                    } else {
                        // REBOOTING is reported on every round, but updateCache saves only the
                        // first transition into it.
                        reportProgress(userPhoneId, RebootState.REBOOTING.status, timeSpent);
                        // Reconnects with the token stored from the reboot request before polling
                        // again.
                        connectWs(userPhoneId, bundle.getString("token"));
                        Message message = Message.obtain(handler, CHECK_REBOOT_MESSAGE, userPhoneId);
                        message.what = CHECK_REBOOT_MESSAGE;
                        message.obj = userPhoneId;
                        // The next check runs 5000 ms later on the background thread through
                        // handleMessage.
                        handler.sendMessageDelayed(message, 5000);
                        return true;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Starts tracking only when the reply's code is "1" and its message equals the expected
     * success literal. Any other reply, or invalid JSON, is ignored.
     */
    public synchronized void onRebootResult(Bundle bundle, String rsp) {
        Log2.info(TAG, "onRebootResult " + rsp);
        if (!TextUtils.isEmpty(rsp)) {
            try {
                JSONObject jsonObject = new JSONObject(rsp);
                String code = jsonObject.optString("code");
                String message = jsonObject.optString("message");
                if ("1".equals(code) && "成功".equals(message)) {
                    Log2.info(TAG, " start to detect ... ");
                    if (rebootCache == null) {
                        rebootCache = new HashMap<String, Bundle>();
                    }
                    String userPhoneId = bundle.getString("userPhoneId");
                    // Disconnects the device from ScreenshotHub before the reboot is tracked.
                    ScreenshotHub.getInstance().disconnectDevice(userPhoneId);
                    // Replaces any earlier entry for this device, so a repeated reboot restarts
                    // its window and its status.
                    rebootCache.put(userPhoneId, buildEntry(bundle, null, RebootState.READY.status));
                    reportProgress(userPhoneId, RebootState.READY.status, 0);
                    if (handler != null) {
                        Message msg = Message.obtain(handler, CHECK_REBOOT_MESSAGE);
                        msg.what = CHECK_REBOOT_MESSAGE;
                        msg.obj = userPhoneId;
                        // The first check is delayed 30 seconds. If init has not created the
                        // handler, the entry is still recorded but no check is queued until a
                        // later initCheck.
                        handler.sendMessageDelayed(msg, 30 * 1000);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Marks a tracked device as FINISH once it launches, with the time elapsed since its entry
     * started. If reading the entry fails, timeSpent stays 0. Through updateCache, FINISH removes
     * the entry. Devices that are not tracked are ignored.
     */
    public synchronized void onLaunchResult(Bundle bundle) {
        if (bundle == null) return;
        String userPhoneId = bundle.getString("userPhoneId");
        Log2.info(TAG, " onLaunchResult BEGIN  " + userPhoneId);
        if (!TextUtils.isEmpty(userPhoneId)) {
            if (rebootCache != null && rebootCache.containsKey(userPhoneId)) {
                long timeSpent = 0;
                try {
                    Bundle deviceBundle = this.rebootCache.get(userPhoneId);
                    Log2.info(TAG, "onLaunchResult --- " + deviceBundle.toString());
                    long maxTrialTime = deviceBundle.getLong("maxTrialTime", 0);
                    timeSpent = System.currentTimeMillis() - maxTrialTime;
                    Log2.info(TAG, "onLaunchResult FINISH spentTime " + timeSpent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                reportProgress(userPhoneId, RebootState.FINISH.status, timeSpent);
            }
        }
    }

    /**
     * Listeners get the JSON before updateCache runs, so they see a status before it is stored.
     * The status decides the message text, and any status not matched below gets the rebooting
     * text.
     */
    private void reportProgress(String userPhoneId, int status, long timeSpent) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("action", "reboot_progress");
            jsonObject.putOpt("status", status);
            jsonObject.putOpt("userPhoneId", userPhoneId);
            if (status == RebootState.READY.status) {
                jsonObject.putOpt("message", "准备重启");
            } else if (status == RebootState.FINISH.status) {
                jsonObject.putOpt("message", "重启完成");
            } else if (status == RebootState.FAILURE.status) {
                jsonObject.putOpt("message", "重启失败");
            } else if (status == RebootState.NONE.status) {
                jsonObject.putOpt("message", "您未启动过云机，暂无法获取云机状态！");
            } else {
                jsonObject.putOpt("message", "重启中");
            }
            jsonObject.putOpt("timestamp", System.currentTimeMillis());
            // costTime is in whole seconds by integer division; for example, 12999 ms gives 12.
            jsonObject.putOpt("costTime", timeSpent / 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log2.info(TAG, " callback " + jsonObject.toString());
        PlayerEventHub.dispatchMessage(null, jsonObject.toString());
        updateCache(userPhoneId, status);
    }

    /**
     * Copies accessToken as token and the userPhoneId, and stamps the start time as now. With a
     * null source bundle, the entry comes back without any of these fields, including status.
     */
    private Bundle buildEntry(Bundle bundle, Bundle entry, int status) {
        if (entry == null) entry = new Bundle();
        if (bundle != null) {
            entry.putString("token", bundle.getString("accessToken"));
            entry.putString("userPhoneId", bundle.getString("userPhoneId"));
            entry.putLong("maxTrialTime", System.currentTimeMillis());
            entry.putInt("status", status);
        }
        return entry;
    }

}
