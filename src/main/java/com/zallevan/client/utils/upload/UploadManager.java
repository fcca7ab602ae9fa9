/*
 * Keeps a per-terminal queue of file uploads to a cloud phone, saves it so unfinished uploads can
 * be enqueued again later, and relays progress and results to listeners. uploadApp and reloadList
 * feed enqueueUpload, which checks the request, adds a JSON entry to uploadQueues, saves the queue
 * to SharedPreferences, posts a work message to workHandler and, for APKs, submits a
 * CreateShortcutTask. submitFile hands the file to the terminal's FileUploader and records an
 * UploadModel under the returned key. reportProgress, finishUpload, onUploadError and cancelUpload
 * later remove the entry by its exact JSON string and save the queue again. All state sits in
 * static maps keyed by userPhoneId, and connectSocket creates uiHandler and the terminal's channel
 * that several later calls use without checking.
 */
package com.zallevan.client.utils.upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.zallevan.client.api.FileMimeType;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.request.RequestFactory;
import com.zallevan.client.trace.BehaviorTracer;
import com.zallevan.client.utils.Utils;
import com.cylara.acsdk.adapter.JniNative;
import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.utils.AppInitializer;
import com.cylara.utils.AsyncExecutor;
import com.cylara.utils.CryptoUtils;
import com.cylara.utils.Log2;
import com.cylara.utils.StringUtils;
import com.sq.sdk.zennorio.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import ixdevia.ixdevia.control.extend.ExtendHandler;
import app.player.control.websocket.WsClient;
import cloudsdk.core.transfer.FileUploader;
import ixdevia.launcher.PlayerLauncher;

/**
 * 上传管理，保存上传任务队列并恢复未完成的任务
 */
public class UploadManager {

    private static final String TAG = "OBSUploader";
    private static final String SP_RELOAD_LIST_KEY = "reload_list_key";

    /**
     * Upload timeout in milliseconds passed to FileUploader.startUpload: 1000 * 100 = 100 000 ms,
     * or 100 seconds. It is public and mutable, so callers can change it before submitting.
     */
    public static int requestTimeout = 1000 * 100;
    /**
     * Shared OkHttp client with 30-second connect, write and read timeouts; connectSocket limits
     * its dispatcher to one request at a time.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(30 * 1000, TimeUnit.MILLISECONDS)
            .writeTimeout(30 * 1000, TimeUnit.MILLISECONDS)
            .readTimeout(30 * 1000, TimeUnit.MILLISECONDS)
            .build();

    /**
     * Each value is a set of JSON strings with userPhoneId, pkgName, session, filePath,
     * saveTargetDir and fileMimeType. Entries are removed by exact string match, so the string
     * form must stay identical to what was added.
     */
    private static volatile ArrayMap<String, Set<String>> uploadQueues = new ArrayMap<>(); // userPhoneId - 上传任务队列
    /**
     * The inner map is keyed by the key FileUploader.startUpload returns, which is also the key
     * cancelUpload passes back to the uploader.
     */
    private static volatile ArrayMap<String, Map<String, UploadModel>> uploadModelMap = new ArrayMap<>(); // userPhoneId - 上传任务
    volatile static ArrayMap<String, WsClient> socketTasks = new ArrayMap<>(); // userPhoneId - 上传通道
    volatile static ArrayMap<String, FileUploader> fileUploaders = new ArrayMap<>(); // userPhoneId - 上传文件管理
    /**
     * Filled by bindSpName; when a terminal has no entry here, callers fall back to buildSpName.
     */
    private static volatile ArrayMap<String, String> spNames = new ArrayMap<>(); // userPhoneId - SP文件名
    /**
     * The notify methods iterate this list in registration order and skip null entries.
     */
    private static volatile List<IRequestListener> listeners = new ArrayList<>();
    private static HandlerThread workerThread;
    static Handler workHandler;
    static Handler uiHandler;

    /**
     * Tears down in order: pending messages on both handlers are dropped and the handlers set to
     * null, each open channel is closed with 200L, each FileUploader releases its transfers, then
     * the worker thread stops. uploadQueues is cleared, but the list saved in SharedPreferences
     * stays, so reloadSavedList can restore those tasks later.
     */
    public static void release() {
        if (workHandler != null) {
            workHandler.removeCallbacksAndMessages(null);
            workHandler = null;
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }

        Set<String> socketKeys = socketTasks.keySet();
        for (String socketKey : socketKeys) {
            WsClient uploadService = socketTasks.get(socketKey);
            if (uploadService != null) {
                uploadService.closeSocket(200L);
            }
        }

        Set<String> uploaderKeys = fileUploaders.keySet();
        for (String key : uploaderKeys) {
            FileUploader uploader = fileUploaders.get(key);
            if (uploader != null) {
                uploader.releaseAll();
            }
        }
        // The worker goes too, so the next connectSocket starts a new one along with its handler.
        if (workerThread != null) {
            workerThread.quit();
            workerThread = null;
        }
        uploadQueues.clear();
    }

    /**
     * 重新加载文件任务
     */
    public static void reloadSavedList(String userPhoneId) {
        Context context = AppInitializer.getContext();
        String spName = spNames.get(userPhoneId);
        // The preferences file name comes from bindSpName if it ran for this terminal, otherwise
        // from buildSpName as reload_list_ followed by the SDK version. With no SDK version there
        // is no file to read, and the method returns.
        if (TextUtils.isEmpty(spName)) {
            spName = buildSpName();
        }
        if (TextUtils.isEmpty(spName)) {
            Log2.info(TAG, " ===== spName is null ==== ");
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        Set<String> spSet = sharedPreferences.getStringSet(SP_RELOAD_LIST_KEY, null);
        // A null set means nothing was ever saved in this file, so the list is requested from the
        // SDK side instead. An empty set means a saved list that has since been emptied, and
        // nothing is restored.
        if (spSet == null) {
            requestLocalUploadList();
            return;
        }
        if (spSet.isEmpty()) {
            Log2.info(TAG, " no reload list");
            return;
        }
        // Each stored entry is enqueued again through reloadList, without a listener.
        reloadList(spSet);
    }

    /**
     * 从缓存队列查找正在执行的任务
     *
     * @param userPhoneId 执行终端
     * @param pkgName     应用包名
     * @return 上传任务
     */
    @Nullable
    static UploadModel findUploadModel(String userPhoneId, String pkgName) {
        // Linear scan of the terminal's models that returns the first whose pkgName matches. It
        // returns null when the terminal has no map or nothing matches; equals is called on each
        // model's pkgName, so that field must not be null.
        Map<String, UploadModel> models = uploadModelMap.get(userPhoneId);
        if (models != null) {
            Set<String> ketSet = models.keySet();
            for (String key : ketSet) {
                UploadModel model = models.get(key);
                if (model != null && model.pkgName.equals(pkgName)) {
                    return model;
                }
            }
        }
        return null;
    }

    /**
     * Posts message 65331 carrying userPhoneId to uiHandler after 2000 ms. uiHandler is created in
     * connectSocket, so this must not run before it.
     */
    public static void postSyncDelayed(String userPhoneId) {
        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(65331, userPhoneId), 2000L);
    }

    /**
     * 同步当前上传列表
     */
    private static void sendSyncUploadList() {
        // Sends the current terminal's queue to the SDK side as funcName syncUploadList. data
        // holds the JSON array of queue strings converted to a string, which is "[]" when the
        // queue is empty. The terminal comes from the request bundle, not from the terminal
        // saveReloadList was called for.
        try {
            Set<String> set = getCurrentSet();
            JSONObject jsonObject = new JSONObject();
            JSONArray array = new JSONArray();
            jsonObject.putOpt("funcName", "syncUploadList");
            if (set != null && !set.isEmpty()) {
                Iterator<String> iterator = set.iterator();
                while (iterator.hasNext()) {
                    String jsonStr = iterator.next();
                    array.put(jsonStr);
                }
            }
            jsonObject.putOpt("data", array.toString());
            ExtendHandler.sendSdkMessage(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the SDK side for its list of local uploads; used when no reload list has ever been
     * saved.
     */
    private static void requestLocalUploadList() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("funcName", "getLocalUploadList");
            ExtendHandler.sendSdkMessage(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消上传
     *
     * @param pkgName 应用包名
     */
    static void cancelUpload(String pkgName) {
        // Finds the first model for pkgName among the current terminal's models and cancels that
        // transfer by its uploader key. It then reports the cancel through onUploadError, which
        // removes the queue entry and the model and saves the list again.
        Log2.info(TAG, "cancelUpload " + pkgName + " begin ");
        String userPhoneId = RequestFactory.getRequest().getBundle().getString("userPhoneId");
        Map<String, UploadModel> mUploadModelMap = getOrCreateModelMap(userPhoneId);

        if (mUploadModelMap == null) {
            Log2.info(TAG, " mUploadModelMap  is null");
            return;
        }
        if (TextUtils.isEmpty(pkgName)) {
            Log2.info(TAG, " pkgName  is null");
            return;
        }
        // For an unknown terminal getOrCreateModelMap returns a new, empty map, so the search
        // finds nothing and the not-found branch is logged.
        Set<String> keys = mUploadModelMap.keySet();
        String cancelKey = null;
        for (String key : keys) {
            UploadModel uploadModel = mUploadModelMap.get(key);
            if (uploadModel != null && uploadModel.pkgName.equals(pkgName)) {
                Log2.info(TAG, " find cancel pkg is " + uploadModel.toJson());
                cancelKey = key;
                FileUploader fileUploader = fileUploaders.get(uploadModel.userPhoneId);
                // When the terminal has no FileUploader, nothing is cancelled or reported, but the
                // search still stops at this match.
                if (fileUploader != null) {
                    Log2.info(TAG, " ========== cancel =========" + key);
                    fileUploader.cancelUpload(key);
                    onUploadError(uploadModel.userPhoneId, uploadModel.pkgName, " 用户取消上传 ");
                }
                break;
            }
        }
        if (!TextUtils.isEmpty(cancelKey)) {
            Log2.info(TAG, " ========== remove =========" + cancelKey);
        } else {
            Log2.info(TAG, String.format(" ====== not found cancel pkg is %s  set is %s ====== ", pkgName, mUploadModelMap.toString()));
        }
    }

    /**
     * Returns the live queue set, not a copy, so callers that add or remove entries change the
     * queue itself.
     */
    static Set<String> getUploadSet(String userPhoneId) {
        return getUploadSetInternal(userPhoneId, false);
    }

    /**
     * 删除执行中的上传任务
     *
     * @param userPhoneId 用户终端
     * @param pkgName     包名
     */
    static void removeUploadModel(String userPhoneId, String pkgName) {
        // Scans every key and keeps the last one whose model matches pkgName. Removal waits until
        // after the loop so the key set is not changed while it is iterated, and only one model is
        // removed even if several match.
        Map<String, UploadModel> uploadModels = uploadModelMap.get(userPhoneId);
        if (uploadModels != null) {
            Iterator<String> iterator = uploadModels.keySet().iterator();
            String key = null;
            while (iterator.hasNext()) {
                String next = iterator.next();
                UploadModel model = uploadModels.get(next);
                if (model != null && model.pkgName.equals(pkgName)) {
                    key = next;
                }
            }
            if (!TextUtils.isEmpty(key)) {
                uploadModels.remove(key);
            }
        }
    }

    /**
     * 获取队列
     *
     * @param userPhoneId 用户终端
     */
    static synchronized Map<String, UploadModel> getOrCreateModelMap(String userPhoneId) {
        // Synchronized so that two threads asking for the same new terminal do not each create and
        // store a separate map.
        Map<String, UploadModel> uploadModels = uploadModelMap.get(userPhoneId);
        if (uploadModels == null) {
            uploadModels = new HashMap<>();
            uploadModelMap.put(userPhoneId, uploadModels);
        }
        return uploadModels;
    }

    /**
     * 保存未上传完成的文件列表
     *
     * @param userPhoneId 用户终端
     */
    private static void saveReloadList(String userPhoneId) {
        // Writes the live queue set under SP_RELOAD_LIST_KEY with commit, which writes
        // synchronously, then sends the sync message so the SDK side sees the same list. Nothing
        // is written when no preferences name can be built.
        Context context = AppInitializer.getContext();
        String spName = spNames.get(userPhoneId);
        if (TextUtils.isEmpty(spName)) {
            spName = buildSpName();
        }
        if (TextUtils.isEmpty(spName)) {
            Log2.info(TAG, " ===== spName is null ==== ");
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        Set<String> set = getUploadSet(userPhoneId);
        edit.putStringSet(SP_RELOAD_LIST_KEY, set);
        edit.commit();
        sendSyncUploadList();
    }

    /**
     * 通知安装失败
     *
     * @param apkPackageName 应用包名
     */
    public static void sendInstallFailed(String apkPackageName, String uploadModel) {
        // Reports a failure for a package to the SDK side; the second argument becomes the message
        // field.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("funcName", "install_failed");
            jsonObject.putOpt("pkgName", apkPackageName);
            jsonObject.putOpt("message", uploadModel);
            ExtendHandler.sendSdkMessage(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the entries of the given JSON array to the terminal's queue and saves the combined
     * list, then clears the in-memory set and schedules the delayed post to uiHandler. A malformed
     * array throws in the JSONArray constructor before anything is added, and the exception is
     * only printed.
     */
    public static void syncLauncherUploadList(String userPhoneId, String data) {
        Log2.info(TAG, " syncLauncherUploadList is " + data);

        try {
            JSONArray array = new JSONArray(data);
            Set<String> set = getUploadSet(userPhoneId);
            int length = array.length();
            String value = "";
            for (int i = 0; i < length; i++) {
                value = array.optString(i);
                set.add(value);
            }
            saveReloadList(userPhoneId);
            set.clear();
            postSyncDelayed(userPhoneId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With isCopy true, the caller gets a separate HashSet it may change freely. A terminal seen
     * for the first time gets a new empty set, which is stored and returned as is.
     */
    private static Set<String> getUploadSetInternal(String userPhoneId, boolean isCopy) {
        Set<String> set = uploadQueues.get(userPhoneId);
        if (set == null) {
            set = new HashSet<>();
            uploadQueues.put(userPhoneId, set);
            return set;
        }
        if (isCopy) {
            Set<String> copySet = new HashSet<>();
            copySet.addAll(set);
            return copySet;
        } else {
            return set;
        }
    }

    /**
     * Returns a JSON object with sourceDir, title and iconPath, taken from the installed package
     * when pkgName is installed and otherwise from the APK file at realApkPath. Any failure is
     * printed and the fields gathered so far are returned, so callers must handle missing keys.
     */
    static JSONObject getApkInfo(Context context, String pkgName, String realApkPath) {
        JSONObject jsonObject = new JSONObject();
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo;
            if (Utils.isAppInstalled(context, pkgName)) {
                applicationInfo = packageManager.getApplicationInfo(pkgName, 0);
            } else {
                // ApplicationInfo read from an archive has no source paths; setting sourceDir and
                // publicSourceDir to the file lets loadLabel and loadIcon read its resources.
                PackageInfo info = packageManager.getPackageArchiveInfo(realApkPath, PackageManager.GET_ACTIVITIES);
                applicationInfo = info.applicationInfo;
                if (applicationInfo != null) {
                    applicationInfo.sourceDir = realApkPath;
                    applicationInfo.publicSourceDir = realApkPath;
                }
            }
            if (applicationInfo != null) {
                jsonObject.putOpt("sourceDir", applicationInfo.sourceDir);
                jsonObject.putOpt("title", applicationInfo.loadLabel(packageManager).toString());

                Drawable drawable = applicationInfo.loadIcon(packageManager);
                if (drawable != null) {
                    Bitmap bitmap = Utils.drawableToBitmap(drawable);
                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeResource(AppInitializer.getContext().getResources(), R.drawable.ic_default_upload);
                    }
                    // The icon is cached as <pkgName>.png in the external cache directory and
                    // written only if that file does not exist, so later calls for the same
                    // package reuse the first file.
                    File file = new File(context.getExternalCacheDir() + File.separator + pkgName + ".png");
                    if (!file.exists()) {
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                        fileOutputStream.close();
                    }
                    jsonObject.putOpt("iconPath", file.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Sets up the shared parts (a one-request dispatcher, the worker thread and a uiHandler on the
     * main looper) before checking userPhoneId, so they exist even when the bundle names no
     * terminal. A new channel is opened only when the terminal has none or its channel is not
     * connected.
     */
    public static void connectSocket(Bundle bundle) {
        httpClient.dispatcher().setMaxRequests(1);

        if (workerThread == null || !workerThread.isAlive()) {
            workerThread = new UploadThread(TAG);
            workerThread.start();
        }

        if (uiHandler == null) {
            uiHandler = new UploadHandler(Looper.getMainLooper());
        }

        String userPhoneId = bundle.getString("userPhoneId", "");
        if (TextUtils.isEmpty(userPhoneId)) {
            Log2.info(TAG, " ==== userPhoneId is null , no handle ==== ");
            return;
        }
        if (socketTasks.get(userPhoneId) == null || !socketTasks.get(userPhoneId).isConnected()) {
            WsClient uploadChannel = new UploadChannel(userPhoneId, userPhoneId, bundle);
            try {
                // The channel uses the keystore from JniNative. The headers carry a random
                // 10-character token, the current time in milliseconds and a sign, which is the
                // MD5 of the time, the token and a fixed suffix joined by '&'.
                uploadChannel.setKeyStore(JniNative.getKeyStore(), "KEYSTORE_PASSWORD");
                Map<String, String> headers = new HashMap<>();
                headers.put("token", StringUtils.randomString(10));
                headers.put("t", "" + System.currentTimeMillis());
                String sign = CryptoUtils.md5(headers.get("t") + "&" + headers.get("token") + "&SIGN_SALT");
                headers.put("sign", sign);
                int aport = bundle.getInt("aport");
                if (PlayerFeature.getFeatureType() != 1) {
                    aport = aport + 2; // 文件上传端口 = aport + 2
                }
                String url = String.format("wss://%s:%s/setup/lfts", bundle.getString("address"), aport);
                uploadChannel.connect(url, headers);
                // The channel is stored only after connect returns. If setup or connect throws, no
                // channel is recorded and the next call tries again.
                socketTasks.put(userPhoneId, uploadChannel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a copy of the current terminal's queue, so callers can iterate it while the queue
     * changes.
     */
    public static Set<String> getCurrentSet() {
        String userPhoneId = RequestFactory.getRequest().getBundle().getString("userPhoneId");
        Set<String> set = new HashSet<>();
        set.addAll(getUploadSet(userPhoneId));
        Log2.info(TAG, " getCurrentSet = " + set.toString());
        return set;
    }

    public static Set<String> getUploadList() {
        return getCurrentSet();
    }

    /**
     * Returning null when there is no SDK version makes both reloadSavedList and saveReloadList
     * skip their work.
     */
    private static String buildSpName() {
        String sdkVersion = Utils.getSdkVersion();
        if (TextUtils.isEmpty(sdkVersion)) {
            return null;
        }
        return String.format("reload_list_%s", sdkVersion);
    }

    /**
     * Reports a final state for a package: the SDK side gets install_failed with the state as its
     * message, the model's listener gets a UI callback, then the matching queue entry is removed.
     * With a model, the entry string is rebuilt with toJson; without one, the current queue is
     * searched by pkgName and the first match is used.
     */
    static void finishUpload(String state, String pkgName, JSONObject uploadJson, UploadModel uploadModel) {
        sendInstallFailed(pkgName, state);
        if (uploadModel != null) {
            sendUiCallback(uploadModel, state, uploadModel.listener);
        }

        try {
            if (uploadModel == null) {
                Iterator<String> iterator = getCurrentSet().iterator();
                while (iterator.hasNext()) {
                    String next = iterator.next();
                    JSONObject jsonObject = new JSONObject(next);
                    if (pkgName.equals(jsonObject.optString("pkgName"))) {
                        uploadJson = jsonObject;
                        break;
                    }
                }
            } else {
                uploadJson = uploadModel.toJson();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        removeUploadItem(pkgName, uploadModel, uploadJson.toString());
    }

    /**
     * Calls onSuccess on each registered listener in registration order, skipping null entries.
     */
    static void notifySuccess(String item) {
        for (IRequestListener listener : listeners) {
            if (listener == null) {
                continue;
            }
            Log2.info(TAG, String.format(" callback onSuccess , listener is %s ", listener));
            listener.onSuccess(item);
        }
    }

    /**
     * Public entry point. It records a behavior trace, with pkgName added to a copy of the
     * launcher's request bundle, then enqueues for the current terminal with session -1, which
     * enqueueUpload replaces with the current time.
     */
    public static void uploadApp(String pkgName, String filePath, String saveTargetDir, FileMimeType fileMimeType, IRequestListener listener) {
        Bundle bundle = new Bundle();
        bundle.putAll(PlayerLauncher.getInstance().getRequestBundle());
        bundle.putString("pkgName", pkgName);
        BehaviorTracer.getInstance().uploadBehavior(bundle, "UploadApp begin", "");

        String userPhoneId = RequestFactory.getRequest().getBundle().getString("userPhoneId");
        enqueueUpload(userPhoneId, pkgName, -1L, filePath, saveTargetDir, fileMimeType, listener, 0);
    }

    static void removeUploadItem(String pkgName, UploadModel uploadModel, String uploadJson) {
        // Without a live model (a reloaded task) the entry belongs to the current terminal.
        String userPhoneId = uploadModel != null ? uploadModel.userPhoneId : RequestFactory.getRequest().getBundle().getString("userPhoneId");
        // The entry is removed by exact string, so uploadJson must equal the stored string. The
        // model is then dropped and the list is saved and synced.
        Set<String> set = getUploadSet(userPhoneId);
        set.remove(uploadJson);
        removeUploadModel(userPhoneId, pkgName);
        saveReloadList(userPhoneId);
        Log2.info(TAG, " ======UPLOAD====== " + set.toString());
    }

    /**
     * Calls onError with the same message on each non-null registered listener.
     */
    static void notifyError(String message) {
        for (IRequestListener listener : listeners) {
            if (listener == null) {
                continue;
            }
            Log2.info(TAG, String.format(" callback onError , listener is %s ", listener));
            listener.onError(message);
        }
    }

    /**
     * Fixes the preferences name for the current terminal from the current SDK version, so later
     * loads and saves for that terminal use this name instead of building a new one.
     */
    public static void bindSpName() {
        String spName = buildSpName();
        String userPhoneId = RequestFactory.getRequest().getBundle().getString("userPhoneId");
        spNames.put(userPhoneId, spName);
    }

    /**
     * Only APK uploads get the follow-up shortcut task; other file types stop after the queue
     * work.
     */
    private static void uploadIfApk(String userPhoneId, String pkgName, String filePath, long session, FileMimeType fileMimeType) {
        if (FileMimeType.APK == fileMimeType) {
            uploadApk(pkgName, filePath, userPhoneId, session);
        }
    }

    /**
     * Posts 65365 with the entry JSON to workHandler; workHandler must already exist when this is
     * called.
     */
    public static void sendRemoveMessage(String uploadJson) {
        workHandler.obtainMessage(65365, uploadJson).sendToTarget();
    }

    /**
     * Builds the upload request (an action from the file type, an optional dir, pkgName and a
     * fileMd5 of "0") and starts the transfer on this terminal's FileUploader. The model is stored
     * under the returned key only when that key is non-empty. Any exception, including one for a
     * terminal without an uploader, goes to the listener's onError when a listener is given.
     */
    private static void submitFile(String userPhoneId, String pkgName, long session, String filePath, String saveTargetDir, FileMimeType fileMimeType, IRequestListener listener, int retryTime) {
        JSONObject jsonObject = new JSONObject();
        try {
            String action = fileMimeType.getAction();
            jsonObject.putOpt("action", action);
            if (!TextUtils.isEmpty(saveTargetDir)) {
                jsonObject.putOpt("dir", saveTargetDir);
            }
            jsonObject.putOpt("pkgName", pkgName);
            jsonObject.putOpt("fileMd5", "0");
            Log2.info(TAG, " ======submitFile====== " + jsonObject.toString());
            FileUploader uploader = fileUploaders.get(userPhoneId);
            String key = uploader.startUpload(filePath, jsonObject, requestTimeout);
            if (!TextUtils.isEmpty(key)) {
                Map<String, UploadModel> mUploadModelMap = getOrCreateModelMap(userPhoneId);
                mUploadModelMap.put(key, new UploadModel(userPhoneId, pkgName, session, filePath, saveTargetDir, fileMimeType, listener));
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(e.toString());
            }
        }
    }

    /**
     * Posts 65297 to uiHandler with the listener as obj and a data string holding the message and
     * the model's JSON. Without uiHandler, the callback is dropped and only logged.
     */
    static void sendUiCallback(UploadModel uploadModel, String uploadMessage, IRequestListener listener) {
        if (uiHandler == null) {
            Log2.info(TAG, " UI_CALLBACK_HANDLER is null");
            return;
        }
        Bundle bundle = new Bundle();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("message", uploadMessage);
            jsonObject.putOpt("uploadModel", uploadModel.toJson());
        } catch (Exception e) {
            e.printStackTrace();
        }
        bundle.putString("data", jsonObject.toString());
        Message message = uiHandler.obtainMessage(65297, listener);
        message.setData(bundle);
        message.sendToTarget();
    }

    /**
     * Checks and queues one upload. The checks run in this order: the terminal must match the
     * current one, the queue must hold fewer than 5 entries, an APK must not be blacklisted, the
     * file must exist, it must not be a directory, and FILES and IMAGE need a target dir. Each
     * failure goes to the listener through sendUiCallback instead of being thrown.
     */
    private static void enqueueUpload(String userPhoneId, String pkgName, long session, String filePath, String saveTargetDir, FileMimeType fileMimeType, IRequestListener listener, int retryTime) {
        String currentUserPhoneId = RequestFactory.getRequest().getBundle().getString("userPhoneId");
        // An empty userPhoneId on either side skips this check; only two non-empty ids that differ
        // are rejected.
        if (!TextUtils.isEmpty(userPhoneId) && !TextUtils.isEmpty(currentUserPhoneId) && !userPhoneId.equals(currentUserPhoneId)) {
            onUploadError(userPhoneId, pkgName, String.format("current userPhoneId %s  not equal  saved userPhoneId %s ", currentUserPhoneId, userPhoneId));
            return;
        }
        UploadModel model = new UploadModel(userPhoneId, pkgName, session, filePath, saveTargetDir, fileMimeType, listener);
        Set<String> uploadSet = getUploadSet(userPhoneId);
        // Example: with five entries already queued for this terminal, a sixth is refused. This
        // applies even to a package that is already queued, because the limit is checked before
        // the duplicate test.
        if (uploadSet.size() >= 5) {
            sendUiCallback(model, String.format(" 最多支持5个应用同时上传，请稍后再试 ", pkgName), listener);
            return;
        }

        File file = new File(filePath);
        if (FileMimeType.APK == fileMimeType) {
            /**
             * 判断是否在黑名单中
             */
            if (Utils.isInBlacklist(pkgName)) {
                String message = String.format(" 应用包名%s在黑名单内，停止上传 ", pkgName);
                sendUiCallback(model, message, listener);
                return;
            }
            // 找不到原始文件，替换为本地安装包路径
            if (!new File(filePath).exists()) {
                // If getApkInfo returns no sourceDir, filePath becomes an empty string and the
                // existence check below reports it as not found.
                JSONObject apkInfo = getApkInfo(AppInitializer.getContext(), pkgName, filePath);
                String sourceDir = apkInfo.optString("sourceDir");
                Log2.info(TAG, String.format(" origin file path %s not found , change to local path  %s ", filePath, sourceDir));
                model.filePath = filePath = sourceDir;
            }
        }

        if (!new File(filePath).exists()) {
            String message = String.format(" file %s  not found ", filePath);
            sendUiCallback(model, message, listener);
            return;
        }

        // The directory test uses the File built from the original path, before any APK path
        // replacement.
        if (file.isDirectory()) {
            String message = String.format(" 不支持文件夹上传，请检查后重试 ", pkgName);
            sendUiCallback(model, message, listener);
            return;
        }

        if (FileMimeType.FILES == fileMimeType || FileMimeType.IMAGE == fileMimeType) {
            if (TextUtils.isEmpty(saveTargetDir)) {
                String message = String.format(" 云机文件保存路径不能为空，请检查后重试 ", pkgName);
                sendUiCallback(model, message, listener);
                return;
            }
        }

        // -1 marks a new upload from uploadApp; reloaded entries keep their saved session.
        if (-1 == session) {
            session = System.currentTimeMillis();
        }

        // A package already in the queue is not added or sent to the worker again, but an APK
        // still gets its shortcut task.
        boolean exits = false;
        Set<String> copySet = getCurrentSet();
        for (String uploadJsonStr : copySet) {
            JSONObject uploadJson;
            try {
                uploadJson = new JSONObject(uploadJsonStr);
                if (pkgName.equals(uploadJson.optString("pkgName"))) {
                    exits = true;
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (exits) {
            Log2.info(TAG, " pkg has cache queue , no handle " + pkgName);
            uploadIfApk(userPhoneId, pkgName, filePath, session, fileMimeType);
            return;
        }
        // The keys and their order match UploadModel.toJson and the string reportProgress
        // rebuilds, so later removals can match this exact string.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("userPhoneId", userPhoneId);
            jsonObject.putOpt("pkgName", pkgName);
            jsonObject.putOpt("session", session);
            jsonObject.putOpt("filePath", filePath);
            jsonObject.putOpt("saveTargetDir", saveTargetDir);
            jsonObject.putOpt("fileMimeType", fileMimeType.toString());

            uploadSet.add(jsonObject.toString());
            Log2.info(TAG, " ======UPLOAD====== " + uploadSet.toString());
            saveReloadList(userPhoneId);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // If workHandler is not set, the entry stays queued and saved, but no work message is
        // posted.
        if (workHandler != null) {
            Message message = workHandler.obtainMessage();
            message.what = 65348;
            message.obj = listener;
            Bundle uploadBundle = new Bundle();
            uploadBundle.putString("userPhoneId", userPhoneId);
            uploadBundle.putString("pkgName", pkgName);
            uploadBundle.putString("filePath", filePath);
            uploadBundle.putLong("session", session);
            uploadBundle.putString("saveTargetDir", saveTargetDir);
            uploadBundle.putString("fileMimeType", fileMimeType.toString());

            message.setData(uploadBundle);
            message.sendToTarget();
        }
        uploadIfApk(userPhoneId, pkgName, filePath, session, fileMimeType);

    }

    /**
     * Runs CreateShortcutTask on the shared async executor instead of the calling thread.
     */
    private static void uploadApk(String pkgName, String filePath, String userPhoneId, long session) {
        AsyncExecutor.getInstance().submit(new CreateShortcutTask(pkgName, filePath, session, userPhoneId));
    }

    /**
     * Enqueues each saved entry again with no listener. A bad entry, either invalid JSON or an
     * unknown fileMimeType that makes valueOf throw, is printed and skipped without stopping the
     * rest.
     */
    private static void reloadList(Set<String> spSet) {
        Log2.info(TAG, " reload list == " + spSet.toString());
        Iterator<String> iterator = spSet.iterator();
        while (iterator.hasNext()) {
            String jsonStr = iterator.next();
            try {
                Log2.info(TAG, " start reload " + jsonStr);
                JSONObject jsonObject = new JSONObject(jsonStr);
                FileMimeType fileMimeType = FileMimeType.valueOf(jsonObject.optString("fileMimeType"));
                enqueueUpload(jsonObject.optString("userPhoneId"), jsonObject.optString("pkgName"), jsonObject.optLong("session"), jsonObject.optString("filePath"), jsonObject.optString("saveTargetDir"), fileMimeType, null, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends to the listener list as given; a listener registered twice is called twice.
     */
    public static void registerListener(IRequestListener listener) {
        listeners.add(listener);
    }

    /**
     * Undoes the shortcut CreateShortcutTask made on the current cloud phone: the cloud phone disables
     * it; the session's trace code goes with the request.
     */
    public static void disableLauncherIcon(String traceCode, String pkgName, String iconServicePkg) {
        sendShortcutMessage("disableShortcut", pkgName, iconServicePkg, traceCode);
    }

    /**
     * Removes the shortcut of pkgName from the current cloud phone's launcher.
     */
    public static void removeLauncherIcon(String pkgName, String iconServicePkg) {
        sendShortcutMessage("removeShortcut", pkgName, iconServicePkg, null);
    }

    /**
     * Sends the action over the current terminal's upload channel, or only logs when there is no
     * channel. putOpt leaves out null values, so removeShortcut messages carry no traceCode key.
     */
    private static void sendShortcutMessage(String action, String pkgName, String iconServicePkg, String traceCode) {
        String userPhoneId = RequestFactory.getRequest().getBundle().getString("userPhoneId");
        WsClient channel = socketTasks.get(userPhoneId);
        if (channel == null) {
            Log2.info(TAG, " no upload channel for " + userPhoneId);
            return;
        }
        try {
            channel.send(new JSONObject().putOpt("action", action).putOpt("pkgName", pkgName).putOpt("servicePkg", iconServicePkg).putOpt("traceCode", traceCode).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the transfer with a retry count of 0.
     */
    static void uploadFile(String userPhoneId, String apkPackageName, long session, String filePath, String saveTargetDir, FileMimeType fileMimeType, IRequestListener listener) {
        submitFile(userPhoneId, apkPackageName, session, filePath, saveTargetDir, fileMimeType, listener, 0);
    }

    /**
     * APK progress goes to the SDK side as update_progress. At 100 or more, a non-APK upload is
     * complete: its queue entry is removed and 65280 is posted with the model's listener. Every
     * call then posts 65314 with the progress and the model JSON to uiHandler, and APK entries are
     * not removed here.
     */
    static void reportProgress(float progress, UploadModel uploadModel) {
        Log2.info(TAG, " onProgress = " + progress);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("funcName", "update_progress");
            jsonObject.putOpt("userPhoneId", uploadModel.userPhoneId);
            jsonObject.putOpt("pkgName", uploadModel.pkgName);
            jsonObject.putOpt("progress", progress);
            jsonObject.putOpt("session", uploadModel.session);
            jsonObject.putOpt("filePath", uploadModel.filePath);
            jsonObject.putOpt("saveTargetDir", uploadModel.saveTargetDir);
            jsonObject.putOpt("fileMimeType", uploadModel.fileMimeType.toString());
            if (FileMimeType.APK == uploadModel.fileMimeType) {
                ExtendHandler.sendSdkMessage(jsonObject.toString());
            }

            if (progress >= 100) {
                // Removing funcName and progress leaves the same keys, in the same order, as the
                // entry enqueueUpload stored, so removeUploadItem can match it by string.
                jsonObject.remove("funcName");
                jsonObject.remove("progress");
                if (FileMimeType.APK != uploadModel.fileMimeType) {
                    UploadManager.removeUploadItem(uploadModel.pkgName, uploadModel, jsonObject.toString());
                    // 通知到上层
                    Bundle bundle = new Bundle();
                    bundle.putString("data", uploadModel.toJson().toString());
                    Message message = uiHandler.obtainMessage(65280, uploadModel == null ? null : uploadModel.listener);
                    message.setData(bundle);
                    message.sendToTarget();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (UploadManager.uiHandler == null) {
            Log2.info(TAG, " UI_CALLBACK_HANDLER is null");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putFloat("data", progress);
        bundle.putString("uploadModel", uploadModel.toJson().toString());
        Message message = UploadManager.uiHandler.obtainMessage(65314, uploadModel.listener);
        message.setData(bundle);
        message.sendToTarget();
    }

    /**
     * Sends install_failed first, then searches a copy of the terminal's queue for the stored
     * string whose pkgName matches; an empty pkgName matches nothing. With no match, for example
     * after an earlier removal, it returns after the failure message. A matching model is looked
     * up but may be null.
     */
    public static void onUploadError(String userPhoneId, String pkgName, String message) {
        sendInstallFailed(pkgName, message);
        Set<String> uploadSet = getUploadSetInternal(userPhoneId, true);
        String queueJson = null;
        UploadManager.UploadModel uploadModel = null;
        Iterator<String> iterator2 = uploadSet.iterator();
        while (iterator2.hasNext()) {
            String next = iterator2.next();
            try {
                JSONObject jsonObject = new JSONObject(next);
                if (TextUtils.isEmpty(pkgName)) {
                    continue;
                }
                if (pkgName.equals(jsonObject.optString("pkgName"))) {
                    queueJson = next;
                    uploadModel = findUploadModel(userPhoneId, pkgName);
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (TextUtils.isEmpty(queueJson)) {
            return;
        }

        Log2.info(TAG, " remove item is " + queueJson);

        removeUploadItem(pkgName, uploadModel, queueJson);
        Log2.info(TAG, " reload list is " + getUploadSet(userPhoneId));
    }

    /**
     * @param listener 监听
     * @see UploadManager#registerListener(IRequestListener)
     * @deprecated
     */
    @Deprecated
    public static void registerListenerLegacy(IRequestListener listener) {
        registerListener(listener);
    }

    /**
     * Passes the model string and the progress to each non-null registered listener.
     */
    static void notifyProgress(String uploadModel, float progress) {
        for (IRequestListener listener : listeners) {
            if (listener == null) {
                continue;
            }
            Log2.info(TAG, String.format(" callback onProgress , listener is %s , upload model is %s , progress is %s ",
                    listener, uploadModel, progress));
            listener.onProgress(uploadModel, progress);
        }
    }

    /**
     * In-memory record of a running transfer, kept in uploadModelMap under its uploader key.
     * toJson gives the same fields as a queue entry, without the listener.
     */
    public static class UploadModel {
        private String userPhoneId;
        String pkgName;
        private long session;
        private String filePath;
        private String saveTargetDir;
        private FileMimeType fileMimeType;


        IRequestListener listener;

        public UploadModel(String userPhoneId, String pkgName, long session, String filePath, String saveTargetDir, FileMimeType fileMimeType, IRequestListener listener) {
            this.userPhoneId = userPhoneId;
            this.pkgName = pkgName;
            this.session = session;
            this.filePath = filePath;
            this.saveTargetDir = saveTargetDir;
            this.fileMimeType = fileMimeType;
            this.listener = listener;
        }

        /**
         * putOpt leaves out a null saveTargetDir, matching how enqueueUpload builds the entry. A
         * null fileMimeType throws inside the try, and the object is returned without that key.
         */
        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                object.putOpt("userPhoneId", userPhoneId);
                object.putOpt("pkgName", pkgName);
                object.putOpt("session", session);
                object.putOpt("filePath", filePath);
                object.putOpt("saveTargetDir", saveTargetDir);
                object.putOpt("fileMimeType", fileMimeType.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return object;
        }
    }
}
