package com.zallevan.client.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.zallevan.client.player.AcsPlayerActivity;
import com.zallevan.client.player.AcsPlayerService;
import com.zallevan.client.player.PlayDialog;
import com.zallevan.client.player.PlayerEventHub;
import com.zallevan.client.player.PlayerType;
import com.zallevan.client.player.RebootHelper;
import com.zallevan.client.player.Rtsa2StreamHelper;
import com.zallevan.client.queue.QueueController;
import com.zallevan.client.request.HttpRequester;
import com.zallevan.client.request.RequestFactory;
import com.zallevan.client.trace.BehaviorTracer;
import com.zallevan.client.trace.sq.ObsUploader;
import com.zallevan.client.utils.SpUtils;
import com.zallevan.client.utils.Utils;
import com.zallevan.client.utils.upload.UploadManager;
import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.AppInitializer;
import com.cylara.utils.CryptoUtils;
import com.cylara.utils.Log2;

import java.io.File;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

import ixdevia.launcher.PlayerLauncher;
import ixdevia.launcher.MainThreadHandler;
import cloud.sdk.core.session.LifecycleManager;
import ixdevia.ixdevia.control.SdkHelper;
import ixdevia.ixdevia.control.extend.ExtendHandler;

public final class CloudAppClient {
    private static final String[] PERMISSIONS = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Read and written only inside the synchronized init, so concurrent init calls cannot both run
     * the one-time setup.
     */
    private static boolean mInitOnce = false;
    private static boolean mIsUseHEVC = false;
    /**
     * Stays null until setSdkVersion is called, and then appears as "null" in version().
     */
    private static String mSdkVersion;
    private static String sChannel;
    private static String mClientGroupCode;

    private CloudAppClient() {
    }

    /**
     * 请求服务提示信息，必要时弹窗，之后按类型启动
     */
    private static void checkIsAlertServiceInfo(final int type, final PlayerFragment playerFragment, final Bundle bundle, final CloudAppBizType cloudAppBizType) {

        Log.d("CloudAppClient", " trace checkIsAlertServiceInfo begin ");

        // Type 1 routes to joinLaunch, 2 to shareLaunch, and any other value to startLaunch. Every
        // path ends in that launch, including an empty body, a parse failure and a request error.
        // The one exception is a warnType 1 dialog.
        HttpRequester.requestServiceAlertInfo(bundle, new IRequestListener() {
            @Override
            public void onSuccess(String response) {

                try {
                    Log.d("CloudAppClient", " trace checkIsAlertServiceInfo http response success ");

                    // An empty body means there is no notice to show, so launch straight away.
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject dataResult = new JSONObject(response);

                        int id = dataResult.optInt("id");
                        int warnType = dataResult.optInt("warnType");
                        String title = dataResult.optString("title");
                        String content = dataResult.optString("content");

                        Log2.info("CloudAppClient", "warnType = " + warnType);

                        // Falls back to the fragment's activity when no current activity is
                        // tracked. It can still be null if neither is available.
                        Activity mRecentActivity = Utils.getCurrentActivity();
                        if (mRecentActivity == null && null != playerFragment) {
                            mRecentActivity = playerFragment.getActivity();
                        }

                        Utils.showDialog(mRecentActivity, title, content, new PlayDialog.OnButtonClickListener() {

                            @Override
                            public void onClick(AlertDialog playDialog) {
                                // warnType 1 is a blocking notice: closing the dialog never
                                // launches, and the fragment's host activity is finished if there
                                // is one. Any other value launches after the dialog is closed.
                                // That includes 0, which optInt returns when the field is missing.
                                if (warnType == 1) {
                                    Log2.info("CloudAppClient", " close dialog ");
                                    playDialog.dismiss();

                                    if (playerFragment != null && playerFragment.getActivity() != null) {
                                        Log2.info("CloudAppClient", " finish ");
                                        playerFragment.getActivity().finish();
                                    }
                                } else {
                                    playDialog.dismiss();

                                    if (type == 1) {
                                        joinLaunch(playerFragment, bundle);
                                    } else if (2 == type) {
                                        shareLaunch(playerFragment, bundle);
                                    } else {
                                        startLaunch(playerFragment, bundle, cloudAppBizType);
                                    }
                                }
                            }
                        });
                    } else {

                        if (type == 1) {
                            joinLaunch(playerFragment, bundle);
                        } else if (2 == type) {
                            shareLaunch(playerFragment, bundle);
                        } else {
                            startLaunch(playerFragment, bundle, cloudAppBizType);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    if (type == 1) {
                        joinLaunch(playerFragment, bundle);
                    } else if (2 == type) {
                        shareLaunch(playerFragment, bundle);
                    } else {
                        startLaunch(playerFragment, bundle, cloudAppBizType);
                    }
                }
            }

            @Override
            public void onError(String result) {
                Log.d("CloudAppClient", " trace checkIsAlertServiceInfo response error ");

                // 请求失败直接启动
                if (type == 1) {
                    joinLaunch(playerFragment, bundle);
                } else if (2 == type) {
                    shareLaunch(playerFragment, bundle);
                } else {
                    startLaunch(playerFragment, bundle, cloudAppBizType);
                }

                try {
                    JSONObject errorData = new JSONObject(result);
                    int errorCode = errorData.optInt("code");

                    // Only code -1 is kept out of the error report. A body without "code" gives
                    // optInt 0 and is reported.
                    if (errorCode != -1) {
                        BehaviorTracer.getInstance().uploadServiceAlert(result, bundle);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void acquireCtrl() {
        PlayerEventHub.acquireControl();
    }

    /**
     * 绑定player的Fragment
     *
     * @param playerFragment player的Fragment
     */
    public static void bindFragment(PlayerFragment playerFragment) {

        // A null fragment is ignored. Otherwise audio is muted while the fragment is paused and
        // unmuted on resume.
        if (playerFragment != null) {
            playerFragment.setCallback(PlayerEventHub.getHandlerCallback());
            playerFragment.bindPlayer(AcsPlayerService.getInstance());
            playerFragment.setFragmentListener(new PlayerFragment.FragmentListener() {
                @Override
                public void onPause() {
                    CloudAppClient.muteVoice(true);
                }

                @Override
                public void onResume() {
                    CloudAppClient.muteVoice(false);
                }
            });
        }
    }

    /**
     * 取消上传文件
     *
     * @param serialNumber 序列号
     */
    public static final void cancelUploadFile(String serialNumber) {
        UploadManager.sendRemoveMessage(serialNumber);
    }

    public static void connectDevices(JSONObject pad_codes, int defination) {
        PlayerEventHub.sendDeviceJson(pad_codes, defination);
    }

    public static void disconnectDevices() {
        PlayerEventHub.stopScreenshot();
    }

    /**
     * 下载备份文件
     *
     * @param bundle 设备信息
     */
    public static synchronized void downloadBackupFiles(Bundle bundle) {
        PlayerLauncher.getInstance().updateRoomSession(bundle);
    }

    /**
     * 设置截屏是否开启 Tls
     * @param enable true:开启数据链路加密
     *               false:禁用数据链路加密
     */
    public static void enableScreenShotTls(boolean enable) {
        SharedPreferences sharedPreferences = SdkHelper.getPreferences();
        // commit() writes to disk synchronously on the calling thread before returning.
        sharedPreferences.edit().putBoolean("screenShotTls", enable).commit();
    }

    /**
     * @param enable true 时启用 shadow 版本协议
     */
    public static void enableShadowVersionProtocol(boolean enable) {
        // false is a no-op. Once enabled, the shadow protocol cannot be switched off here.
        if (enable) {
            AcsConfigEx.nativeShadowVersion();
        }
    }

    public static void fini() {

        Log2.info("CloudAppClient", " ====== fini ======");

        // Preferences shut down first, then the lifecycle manager, then the reboot helper.
        SpUtils.exit();
        LifecycleManager.getInstance().finish();
        RebootHelper.getInstance().destroy();
    }

    public static String getChannel() {
        // A null or empty channel falls back to "rtsa".
        return TextUtils.isEmpty(sChannel) ? "rtsa" : sChannel;
    }

    /**
     * 获取手机设备码
     *
     * @return 手机设备码
     */
    public static String getDeviceId() {
        return Utils.getSdkVersion();
    }

    public static int getPlayerOrientation() {
        return PlayerEventHub.toPlayerOrientation(AcsPlayerService.getInstance().getOrientation());
    }

    /**
     * 获取上传列表
     *
     * @return 上传列表
     */
    public static Set<String> getUploadingList() {
        return UploadManager.getUploadList();
    }

    public static String getUserInfo() {
        return PlayerEventHub.getSlotInfo();
    }

    /**
     * 授予控制权
     */
    public static void grantCtrl(int... rights) {
        PlayerEventHub.sendIntArray(rights);
    }

    /**
     * 初始化SDK调用接口
     *
     * @param context  Application.Context
     * @param callback 回调接口
     */
    public static synchronized void init(Context context, Callback callback) {
        // Defaults to the production cluster with every optional flag off.
        init(context, callback, CloudAppEnv.PRO_CLUSTER, false);
    }

    public static synchronized void init(Context context, Callback callback, CloudAppEnv env) {
        init(context, callback, env, false);
    }

    public static synchronized void init(Context context, Callback callback, CloudAppEnv env, boolean storageFlag) {
        init(context, callback, env, storageFlag, false);
    }

    public static synchronized void init(Context context, Callback callback, CloudAppEnv env, boolean storageFlag,
                                         boolean useHEVC) {
        init(context, callback, env, storageFlag, useHEVC, false);
    }

    public static synchronized void init(Context context, Callback callback, CloudAppEnv env, boolean storageFlag,
                                         boolean useHEVC, boolean playerFlag) {
        init(context, callback, env, storageFlag, useHEVC, playerFlag, "");
    }

    public static synchronized void init(Context context, Callback callback, CloudAppEnv env, boolean storageFlag,
                                         boolean useHEVC, boolean playerFlag, String config) {
        init(context, callback, env, storageFlag, useHEVC, playerFlag, config, false);
    }

    public static synchronized void init(Context context, Callback callback, CloudAppEnv env, boolean storageFlag,
                                         boolean useHEVC, boolean playerFlag, String config, boolean playerExtraFlag) {
        // Callback, environment and config are applied on every call, so a later init replaces
        // them. The block below runs only once per process, guarded by the static flag and this
        // method's lock.
        setCallBack(callback);
        setEnv(env);
        RequestFactory.setProjectId(config);
        Log.i("CloudAppClient", "mInitOnce  " + mInitOnce);
        if (!mInitOnce) {
            mInitOnce = true;
            AppInitializer.init(context);
            SdkHelper.startNative(context, null);
            PlayerFragment.initialize(true, false, playerFlag, false, playerExtraFlag);
            // From API 19 the storage root is the app-specific Documents directory plus "/" plus
            // the package name. Older versions use a fixed path under /sdcard/qcom/.
            if (Build.VERSION.SDK_INT >= 19) {
                SdkHelper.initEngine(context,
                        new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/"
                                + context.getPackageName()), storageFlag);
            } else {
                SdkHelper.initEngine(context, new File("/sdcard/qcom/" + context.getPackageName()), storageFlag);
            }
            PlayerFeature.selectFeature(0);
            HttpRequester.requestConfigInfo(new Bundle(), null);
            // The HEVC choice is taken only on the first init. After that, useHEVC(boolean) is the
            // only way to change it.
            mIsUseHEVC = useHEVC;
            // A first init turns screenshot TLS on. Before that, isEnableScreenShotTls reads false
            // because of its default.
            enableScreenShotTls(true);
        }
        // Lifecycle and SpUtils start on every init call. fini stops them.
        LifecycleManager.getInstance().start(context);
        SpUtils.init(context);
        Log.i("CloudAppClient", "VERSION=" + version());
    }

    /**
     * 分享版使用的接口
     *
     * @param type     请求类型
     * @param params   请求参数
     * @param listener 请求监听
     */
    public static final void invokeCloudShareApi(CloudShareApiType type, Bundle params, final IRequestListener listener) {
        HttpRequester.requestShare(type, params, listener);
    }

    public static boolean isEnableScreenShotTls() {
        SharedPreferences sharedPreferences = SdkHelper.getPreferences();
        return sharedPreferences.getBoolean("screenShotTls", false);
    }

    public static boolean isPlaying() {
        return PlayerEventHub.isPlayerPlaying();
    }

    public static boolean isTerminated() {
        return PlayerEventHub.isTerminated();
    }

    public static synchronized boolean join(PlayerFragment playerFragment, final Bundle bundle) {
        // 请求是否弹出服务信息接口
        checkIsAlertServiceInfo(1, playerFragment, bundle, null);

        return true;
    }

    public static void joinLaunch(PlayerFragment playerFragment, final Bundle bundle) {

        // Writes into the caller's bundle, which must be non-null. customize is true only when the
        // fragment already holds a player. With fastLaunch set and no customized player,
        // AcsPlayerActivity is opened before the launch.
        bundle.putBoolean("useHEVC", mIsUseHEVC);
        PlayerEventHub.start(bundle);
        boolean customize = false;
        if (playerFragment != null && playerFragment.getPlayer() != null) {
            customize = true;
        }
        boolean ifBlackScreen = bundle.getBoolean("fastLaunch", false);
        bundle.putBoolean("customize", customize);
        bundle.putString("method", "join");

        // Without a fragment the service is nudged through its main handler so the stream still
        // has somewhere to go.
        if (playerFragment == null) {
            AcsPlayerService.getInstance().sendMainHandlerMessage();
        }

        if (ifBlackScreen && !customize) {
            AcsPlayerActivity.start(bundle);
        }

        PlayerLauncher.getInstance().launch(bundle);

    }

    public static void muteVoice(boolean mute) {
        Utils.setVoiceMuted(mute);
    }

    /**
     * 分享版截屏使用的接口
     *
     * @param params   请求参数
     * @param listener 请求监听
     */
    public static final void notifyScreenshot(final Bundle params, final IRequestListener listener) {
        HttpRequester.requestNotifyScreenshot(params, listener);
    }

    public static synchronized boolean openSharedDevice(PlayerFragment playerFragment, final Bundle bundle) {
        checkIsAlertServiceInfo(2, playerFragment, bundle, null);

        return true;
    }

    public static void pauseStreaming(boolean pause) {
        PlayerEventHub.setPaused(pause);
    }

    /**
     * 分享版截屏使用的接口
     *
     * @param listener 请求监听
     */
    public static final void pollingGetCaptureScreenshotUrl(final IRequestListener listener) {
        Bundle mRequestParams = RequestFactory.getRequest().getBundle();
        Bundle params = new Bundle();
        params.putString("traceCode", mRequestParams.getString("traceCode"));
        params.putString("accessToken", mRequestParams.getString("accessToken"));
        params.putString("secretKey", mRequestParams.getString("secretKey"));
        params.putString("userId", mRequestParams.getString("userId"));
        params.putString("userPhoneId", mRequestParams.getString("userPhoneId"));
        // The session token is sent under the key "roomPlayerSession".
        params.putString("roomPlayerSession", mRequestParams.getString("token"));

        // Polls up to 10 times, 3000 ms apart, so up to about 30 s before giving up. Requires that
        // a request bundle already exists from an earlier launch.
        HttpRequester.pollCaptureScreenshotUrl(params, listener, 10, 3000L);
    }

    public static void reboot() {
        AcsPlayerService.getInstance().requestLaunch();
    }

    public static void reboot(Bundle bundle) {
        // Caller values overwrite same-named keys in the current request bundle, and the secret
        // key is refreshed from the result. With no request bundle yet, the argument is dropped
        // but the relaunch still happens.
        Bundle mRequestParams = RequestFactory.getRequest().getBundle();
        if (mRequestParams != null) {
            mRequestParams.putAll(bundle);
            Utils.setSecretKey(mRequestParams.getString("secretKey"));
        }
        reboot();
    }

    public static void release() {
        UploadManager.release();
    }

    public static void removeIconFromLauncher(String traceCode, String adKey, String iconServicePkg, boolean disableIcon) {
        if (disableIcon) {
            UploadManager.disableLauncherIcon(traceCode, adKey, iconServicePkg);
        } else {
            UploadManager.removeLauncherIcon(adKey, iconServicePkg);
        }
    }

    /**
     * 分享版截屏使用的接口
     *
     * @param params   请求参数
     * @param listener 请求监听
     */
    public static final void requestCaptureScreenshot(Bundle params, final IRequestListener listener) {
        // Defaults apply only when no bundle is passed: half-size compression, quality 100, forced
        // capture. A caller bundle gets none of them and is modified in place with the session
        // credentials.
        if (params == null) {
            params = new Bundle();
            params.putDouble("compressRatio", 0.5);
            params.putInt("quality", 100);
            params.putBoolean("force", true);
        }

        Bundle mRequestParams = RequestFactory.getRequest().getBundle();
        params.putString("traceCode", mRequestParams.getString("traceCode"));
        params.putString("accessToken", mRequestParams.getString("accessToken"));
        params.putString("secretKey", mRequestParams.getString("secretKey"));
        params.putString("userId", mRequestParams.getString("userId"));
        params.putString("userPhoneId", mRequestParams.getString("userPhoneId"));
        params.putString("roomPlayerSession", mRequestParams.getString("token"));

        HttpRequester.requestCaptureScreenshot(params, listener);
    }

    /**
     * 分享版使用的接口
     *
     * @param params   请求参数
     * @param listener 请求监听
     */
    public static final void requestDeviceDistribute(Bundle params, final IRequestListener listener) {
        HttpRequester.requestDeviceDistribute(params, listener);
    }

    /**
     * 分享版使用的接口
     *
     * @param params   请求参数
     * @param listener 请求监听
     */
    public static final void requestDeviceFreeze(Bundle params, final IRequestListener listener) {
        HttpRequester.requestDeviceFreeze(params, listener);
    }

    /**
     * 分享版使用的接口
     *
     * @param params   请求参数
     * @param listener 请求监听
     */
    public static final void requestDeviceList(Bundle params, final IRequestListener listener) {
        HttpRequester.requestDeviceList(params, listener);
    }

    /**
     * 分享版使用的接口
     *
     * @param params   请求参数
     * @param listener 请求监听
     */
    public static final void requestDeviceRecycle(Bundle params, final IRequestListener listener) {
        HttpRequester.requestDeviceRecycle(params, listener);
    }

    public static final void requestDeviceRenewal(Bundle params, final IRequestListener listener) {
        HttpRequester.requestDeviceRenewal(params, listener);
    }

    /**
     * 请求续期 Token
     *
     * @param bundle 连接参数
     */
    public static synchronized void requestRenewalToken(Bundle bundle) {
        AcsPlayerService.getInstance().renewTokenWithBundle(bundle);
    }

    public static synchronized void requestTempAuthToken(Bundle params, final IRequestListener
            listener) {
        HttpRequester.requestAuthToken(params, listener);
    }

    /**
     * 分享版使用的接口
     *
     * @param params   请求参数
     * @param listener 请求监听
     */
    public static final void requestUserPhoneIp(Bundle params, final IRequestListener listener) {
        HttpRequester.requestUserPhoneIp(params, listener);
    }

    public static void rightsAdd(String userId, String... rights) {
        PlayerEventHub.sendStringArgs(userId, rights);
    }

    public static void rightsApply(String rights, String reqUserId, String appendixStr) {
        PlayerEventHub.applyRights(reqUserId, rights, appendixStr);
    }

    public static void rightsAudit(String grantUserId, String auditUserId, int processStatus, String auditUsername) {
        PlayerEventHub.auditRights(auditUserId, grantUserId, processStatus, auditUsername);
    }

    public static void rightsCancel(String userId, String... rights) {
        PlayerEventHub.cancelRights(userId, rights);
    }

    public static void roomClose() {
        PlayerEventHub.roomClose();
    }

    public static void roomRightGrant(Bundle params, final IRequestListener listener) {
        Bundle mRequestParams = RequestFactory.getRequest().getBundle();
        // The caller's "permissions" value is sent under the key "rights".
        mRequestParams.putString("rights", params.getString("permissions"));
        mRequestParams.putString("visitorUid", mRequestParams.getString("token"));

        HttpRequester.requestRoomRightGrant(mRequestParams, listener);
    }

    public static void roomRightRefresh(String visitorUid, final IRequestListener listener) {
        Bundle mRequestParams = RequestFactory.getRequest().getBundle();
        mRequestParams.putString("visitorUid", visitorUid);

        HttpRequester.requestRoomRightRefresh(mRequestParams, listener);
    }

    public static void roomTransferAdmin(boolean enable) {
        PlayerFeature.getInstance().transferAdmin(enable);
    }

    public static void sendActionEvent(String key, JSONObject value) {
        PlayerEventHub.sendExtraMessage(key, value);
    }

    public static void sendExtMessageToCloud(String extMessage) {
        PlayerEventHub.sendSdkMessage(extMessage);
    }

    public static void sendInputEvent(final byte[] data, final int size) {
        PlayerEventHub.sendRawInput(data, size);
    }

    /**
     * 发送返回键事件给云端
     */
    public static void sendKeyBackEvent() {
        PlayerEventHub.sendKey(KeyEvent.KEYCODE_BACK);
    }

    /**
     * 发送Home键事件给云端
     */
    public static void sendKeyHomeEvent() {
        PlayerEventHub.sendKey(KeyEvent.KEYCODE_HOME);
    }

    /**
     * 发送多任务键事件给云端
     */
    public static void sendKeyTasksEvent() {
        PlayerEventHub.sendKey(KeyEvent.KEYCODE_APP_SWITCH);
    }

    public static void setCallBack(Callback callback) {
        PlayerEventHub.setCallback(callback);
    }

    public static void setChannel(String channel) {
        sChannel = channel;
    }

    public static void setClientGroupCode(String clientGroupCode) {
        mClientGroupCode = clientGroupCode;

        Utils.requestAppList(clientGroupCode);
    }

    /**
     * 设置环境
     */
    public static void setEnv(CloudAppEnv env) {
        RequestFactory.setCloudAppEnv(env);
    }

    public static void setInputIdle(final int idle) {
        PlayerEventHub.setIdle(idle);
    }

    public static void setKeepingTime(final int minute) {
        setKeepingTime(minute, null);
    }

    public static void setKeepingTime(final int minute, IRequestListener listener) {
        PlayerEventHub.setKeepingTime(minute, listener);
    }

    public static void setMemberId(String memberId) {
        RequestFactory.getRequest().setMemberId(memberId);
    }

    public static void setPlayerType(PlayerType type) {
        RequestFactory.setPlayerType(type);
    }

    public static void setProfile(int profile) {
        PlayerEventHub.setProfileGroup(profile);
    }

    /**
     * 设置排队状态监听
     *
     * @param listener 监听接口
     */
    public static void setQueueListener(CloudAppQueueListener listener) {
        QueueController.getInstance().setListener(listener);
    }

    /**
     * rtsa2.0模式参数设置
     * @param enable 是否开启
     * @param retryCnt 失败重试次数
     * @param retryInterval 重试间隔
     */
    public static void setRtsa2StreamParams(boolean enable, int retryCnt, int retryInterval) {
        Rtsa2StreamHelper.getInstance().setConfig(enable, retryCnt, retryInterval);
    }

    public static final void setSdkVersion(String versionCode) {
        mSdkVersion = versionCode;
    }

    /**
     * 设置流画面比例
     *
     * @param override       true表明手动设置流画面比例
     * @param frameAspectStr 手动设置的比例
     */
    public static void setSpecifyFrameAspect(boolean override, int frameAspectStr) {
        // The aspect value is always stored locally. It is pushed to ExtendHandler only when
        // override is true.
        Utils.setAspectSpecify(frameAspectStr);

        if (override) {
            ExtendHandler.setFrameAspect(frameAspectStr);
        }
    }

    /**
     * 设置上传带宽
     *
     * @param time 带宽值
     */
    public static void setUploadBandwidth(int time) {
        UploadManager.requestTimeout = time;
    }

    /**
     * 设置监听
     *
     * @param listener 服务端请求监听接口
     */
    public static void setUploadGlobalListener(IRequestListener listener) {
        UploadManager.registerListener(listener);
    }

    public static synchronized String share() {
        return AcsPlayerService.getInstance().getRoomSession();
    }

    public static void shareLaunch(PlayerFragment playerFragment, final Bundle bundle) {

        bundle.putBoolean("useHEVC", mIsUseHEVC);
        PlayerEventHub.start(bundle);
        boolean customize = false;
        if (playerFragment != null && playerFragment.getPlayer() != null) {
            customize = true;
        }
        boolean ifBlackScreen = bundle.getBoolean("fastLaunch", false);
        bundle.putBoolean("customize", customize);
        bundle.putString("method", "share");
        // Unlike joinLaunch, the share path initializes the player before launching.
        AcsPlayerService.getInstance().initPlayer(true);

        if (playerFragment == null) {
            AcsPlayerService.getInstance().sendMainHandlerMessage();
        }

        if (ifBlackScreen && !customize) {
            AcsPlayerActivity.start(bundle);
        }

        PlayerLauncher.getInstance().launch(bundle);

    }

    private static void sq(final Bundle bundle, final CloudAppBizType cloudAppBizType, final PlayerFragment playerFragment) {

        bundle.putBoolean("useHEVC", mIsUseHEVC);

        // The group code is added only when setClientGroupCode has stored a non-empty value.
        if (!TextUtils.isEmpty(mClientGroupCode)) {
            bundle.putString("clientGroupCode", mClientGroupCode);
        }

        PlayerEventHub.setupLaunch(bundle, cloudAppBizType);

        // A default queue UI is installed only when none is set, so a listener set before start is
        // kept.
        if (QueueController.getInstance().getListener() == null) {
            setQueueListener(new CloudAppDefaultQueueUiListener());
        }

        if (playerFragment == null) {
            AcsPlayerService.getInstance().sendMainHandlerMessage();
        }

        Log2.info("CloudAppClient", "[trace]  QueueController.getInstance().start ");

        QueueController.getInstance().startQueue(playerFragment, bundle);
    }

    public static synchronized boolean start(PlayerFragment playerFragment, final Bundle bundle) {
        // A fresh UUID on every call is stored as both traceCode and traceId. The three-argument
        // start adds neither, so callers of it supply their own.
        String traceCode = UUID.randomUUID().toString();
        Log.d("CloudAppClient", " trace start  traceId== " + traceCode);
        bundle.putString("traceCode", traceCode);
        bundle.putString("traceId", traceCode);

        return start(playerFragment, bundle, null);
    }

    public static synchronized boolean start(PlayerFragment playerFragment, Bundle bundle, CloudAppBizType cloudAppBizType) {
        Log2.info("CloudAppClient", "PlayerLauncher start " + System.currentTimeMillis());
        // Set before the notice request, so the measured start time includes that round trip and
        // any dialog wait.
        PlayerLauncher.getInstance().startTime = System.currentTimeMillis();
        checkIsAlertServiceInfo(0, playerFragment, bundle, cloudAppBizType);
        return true;
    }

    public static void startGame(String serial) {
        PlayerEventHub.startGame(serial);
    }

    private static void startLaunch(final PlayerFragment playerFragment, final Bundle bundle,
                                    final CloudAppBizType cloudAppBizType) {
        Log2.info("CloudAppClient", "[trace]  =====startLaunch==== " + AcsPlayerService.getInstance().getStateCodeAlt());

        // Captured once: a state change during the delay does not alter the chosen wait.
        final boolean isSuccessState = AcsPlayerService.getInstance().isStateStableOrIdle();

        long sleepTime = 0;
        if (!isSuccessState) {
            sleepTime = 300;
        }

        // sq runs later on TaskScheduler, outside the synchronized start() that led here. The wait
        // is 300 ms when the player is neither stable nor idle, and 0 otherwise, which is still
        // asynchronous.
        MainThreadHandler.getInstance().postDelayed(() -> {
            sq(bundle, cloudAppBizType, playerFragment);
        }, sleepTime);
    }

    public static synchronized boolean startLauncher(PlayerFragment playerFragment, Bundle bundle) {
        // Launcher parameters are applied to the bundle first, then the two-argument start adds a
        // new trace code to the same bundle.
        PlayerEventHub.putDefaults(bundle);
        return start(playerFragment, bundle);
    }

    /**
     * 停止播放
     */
    public static synchronized void stop() {
        // The player is stopped before the service state is reset.
        AcsPlayerService.getInstance().stopPlayer();
        AcsPlayerService.getInstance().close();
    }

    public static void updateScreenShot(boolean show, String path) {
        PlayerEventHub.sendDeviceMessage(show, path);
    }

    public static void updateScreenShot(boolean show, JSONObject padCodes, int definition, String path) {
        // When the device is not yet connected, this call only connects. The screenshot is not
        // updated until a later call finds the device connected.
        if (PlayerEventHub.isDeviceReady(path)) {
            Log.i("CloudAppClient", " updateScreenShot line1144" + path);
            updateScreenShot(show, path);
        } else {
            Log.i("CloudAppClient", " connectDevices line1147");
            connectDevices(padCodes, definition);
        }
    }

    /**
     * 更新token 和 secretkey
     *
     * @param token     token
     * @param secretKey secretKey
     */
    public static void updateTokenAndSecret(String token, String secretKey) {
        AcsPlayerService.getInstance().updateTokenAndSecret(token, secretKey);
    }

    public static void uploadClientLogs(Bundle params, IRequestListener listener) {
        ObsUploader.uploadLogs(params, listener);
    }

    public static final void uploadFile(String path, String serialNumber, final IRequestListener listener) {
        // The three-argument upload always sends as APK and passes no digest. The four-argument
        // form first computes a digest of the file at path.
        FileMimeType type = FileMimeType.APK;

        AcsPlayerService.getInstance().uploadFile(path, serialNumber, null, type, listener);
    }

    public static final void uploadFile(String path, String serialNumber, FileMimeType type, final IRequestListener listener) {
        AcsPlayerService.getInstance().uploadFile(CryptoUtils.md5File(new File(path)), path, serialNumber, type, listener);
    }

    public static final void useAsyncRequest(boolean enable) {
        PlayerEventHub.PlayerFlags.asyncEnabled = enable;
    }

    public static void useHEVC(boolean enable) {
        Log2.info("CloudAppClient", "useHEVC = " + enable);
        mIsUseHEVC = enable;
    }

    public static final void usePoolApi(boolean enable) {
        PlayerEventHub.PlayerFlags.poolAppEnabled = enable;
    }

    /**
     * 获取sdk版本信息
     *
     * @return 版本信息
     */
    public static String version() {
        // Fixed prefix, then the AcsConfig version, then mSdkVersion. For example,
        // "8.72.59,<core>, null" before setSdkVersion is called.
        return "8.72.59," + AcsConfig.getVersion() + ", " + mSdkVersion;
    }

    public static void visitorExit(String... users) {
        PlayerEventHub.kickVisitors(users);
    }

    /**
     * onScreenshotFailed is the only method with a default body. Implementers must supply every
     * other method.
     */
    public interface Callback {
        void onAcquireCtrl(String result);

        void onApkInstallFailed(String traceCode, String result);

        void onApkInstalled(String path);

        void onExitConfirm();

        void onExpiredTick(Activity activity, long autoRecycleTime);

        void onExtMessageReceived(Activity activity, String extMsg);

        void onFailure(int errorCode, String errorMsg);

        void onHttpResponse(String response);

        void onMenuOnClick(Activity activity, int position);

        void onOrientationChange(int orientation);

        void onPayment(Activity activity, String extraJson);

        void onPermissionRequest(String playerSession);

        void onPermissionResult(String result);

        void onProfileReceived(String config);

        void onRebootFailed(String msg);

        void onRebootSuccess();

        void onRestoreFilesDownloadComplete(String path);

        void onRestoreFilesDownloadFailure(Bundle bundle, String playerSession, String path);

        void onRetry(int retryCount);

        void onRoomInfoUpdate(String roomInfo);

        void onScreenshotAuthFailed(String path);

        default void onScreenshotFailed(String reason) {
        }

        void onScreenshotUpdate(String oldPath, String path);

        void onSlotsInfo(String info);

        void onSuccess();

        void onTerminated();

        void onUserExit();

        void onUserIdle();
    }
}
