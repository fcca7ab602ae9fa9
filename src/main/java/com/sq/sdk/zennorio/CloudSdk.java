/*
 * Implements the SDK's public API as one process-wide instance that mostly forwards calls to
 * CloudAppClient and turns its callbacks into JSON messages for ICloudSdkListener. init must run
 * first. It sets up the screenshot folder, the main-thread handler, the callback bridge and the
 * client, and registers this object as the global upload listener. start, openSharedDevice and
 * joinZennoRio each build a Bundle for a session and hand it to LaunchHelper, CloudAppClient or a
 * player activity. Manual screenshots share mutable state across notifyScreenshot,
 * notifyToUpLayerScreenshotUpdate, notifyScreenshotConnectFailed and a 30-second reset message on
 * the handler.
 */
package com.sq.sdk.zennorio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.CloudAppConst;
import com.zallevan.client.api.CloudAppDefaultQueueUiListener;
import com.zallevan.client.api.CloudAppEnv;
import com.zallevan.client.api.CloudShareApiType;
import com.zallevan.client.api.FileMimeType;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.player.PlayerType;
import com.zallevan.client.utils.SpUtils;
import com.king.zxing.CaptureActivity;
import com.sq.sdk.zennorio.base.ActivityCollector;
import com.sq.sdk.zennorio.callback.DeviceKeyMonitor;
import com.sq.sdk.zennorio.callback.ErrMessage;
import com.sq.sdk.zennorio.callback.ScreenshotHistory;
import com.sq.sdk.zennorio.kernel.CloudCallbackImpl;
import com.sq.sdk.zennorio.ui.CloudJoinLivePlayActivity;
import com.sq.sdk.zennorio.ui.CloudPlayerActivity;
import com.sq.sdk.zennorio.ui.CloudPlayerDialog;
import com.sq.sdk.zennorio.ui.DialogUtils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the API, this class is the main-thread Handler.Callback for the screenshot reset
 * message. After init it is also the client's global upload listener, which is why onSuccess,
 * onError and onProgress below report upload events.
 */
public class CloudSdk implements ICloudSdkApi, Handler.Callback, IRequestListener {

    private static final String TAG = "CloudSdk";

    /**
     * Message code for the delayed reset in handleMessage. actionGetScreenShot posts it 30 seconds
     * after a successful connect. A screenshot result, respScreenshotFailed or
     * notifyScreenshotConnectFailed removes it first, so it only fires when nothing came back in
     * time.
     */
    private static final int MSG_SCREENSHOT_REFRESH_RESET = 5501;

    public static boolean mIsAdmin;

    /**
     * Replaced by init, start and openSharedDevice, and set to null by fini. joinCloudTphdGame
     * returns early while it is null, and onError falls back to it when there is no current
     * Activity.
     */
    private Context mContext;
    /**
     * Chosen in init from the environment. Only PRO_CLUSTER and PRO assign it, so any other
     * environment keeps whatever an earlier init left (null on the first call). That value still
     * goes to setMemberId and into the init result.
     */
    private String mMemberId;
    /**
     * Created once in init and kept across later init calls; fini unregisters it and nulls it so
     * the next init builds a fresh one.
     */
    private DeviceKeyMonitor mDeviceKeyMonitor;

    private boolean mIsStartLiveActivity;

    /**
     * 默认截图刷新间隔
     */
    private static final int SCREENSHOT_INTERNAL_DEF = 60;

    /**
     * Static because it is derived from the Context in init and then read by the screenshot paths
     * and LaunchHelper; it stays null until init has run.
     */
    private static String SCREENSHOT_DIR;

    /**
     * Null before init and after fini. start, openSharedDevice and the upload callbacks stop early
     * while it is null, and makeApiInvalidTokenCallback needs it to reach the init listener.
     */
    private SdkConfig mSdkConfig;
    /**
     * Latest config from start, openSharedDevice or a joinZennoRio call that passes a config. Its
     * listener is the fallback target for uploads and automatic screenshot updates.
     * actionGetScreenShot treats its presence as refresh mode, and fini does not reset it.
     */
    private StartConfig mStartConfig;

    private CloudCallbackImpl mCloudCallbackImpl;

    /**
     * URL pieces for parseJoinCloudParams. The six prefixes all differ in their first letter, so a
     * query segment can match at most one of them.
     */
    private String splitTag = "&";
    private String sessionPrefix = "s=";
    private String pkgsPrefix = "p=";

    private String secretKeyPrefix = "k=";
    private String tokenPrefix = "t=";

    private String phoneIdPrefix = "d=";

    private String ownerPrefix = "o=";

    /**
     * Main-looper handler created in init. Every use checks for null, so before init the 30-second
     * reset is neither posted nor removed.
     */
    private Handler mSdkMainHandler;

    private IImLoginListener mIImLoginListener;
    /**
     * Stored by loginWithIM and read by joinCloudTphdGame, which passes it as both the user id and
     * the phone id.
     */
    private String mUserId;

    private IImJoinGroupListener mIImJoinGroupListener;
    /**
     * The single pending manual screenshot request. While it is non-null, notifyScreenshot ignores
     * further SDK-channel requests. It is cleared by a delivered result, respScreenshotFailed,
     * notifyScreenshotConnectFailed, the 30-second reset, or a new start or openSharedDevice.
     */
    private ICloudSdkListener mScreenshotManualListener;
    /**
     * Phone id the pending manual request waits for; notifyToUpLayerScreenshotUpdate answers the
     * manual listener only for a screenshot of this id.
     */
    private String mCurScreenShotUserPhoneId;
    /**
     * Set by setDeviceList. When connectScreenShotDevices is asked for all devices, only cached
     * phones in this list are included, so a null or empty list yields no devices.
     */
    private List<String> mCurUserPhoneIdList;


    /**
     * Private so the only instance is the one held by InnerClass.
     */
    private CloudSdk() {
    }

    /**
     * Holder idiom: the JVM creates the instance when getInstance first touches InnerClass, and
     * class initialization guarantees that happens once, even across threads.
     */
    private static class InnerClass {
        private static final CloudSdk cloudSdk = new CloudSdk();
    }

    public static ICloudSdkApi getInstance() {
        return InnerClass.cloudSdk;
    }


    /**
     * Returns false with no side effects if either argument is null; otherwise it returns true
     * after wiring up the client. It can be called again, which clears tracked activities and
     * rebuilds the handler and the callback bridge.
     */
    @Override
    public boolean init(Context context, SdkConfig sdkConfig) {
        if (context == null || sdkConfig == null) {
            return false;
        }
        // Drops activities tracked from any earlier session before reconfiguring.
        ActivityCollector.removeAllActivity();
        CloudAppClient.setSdkVersion("1.0.4");
        mSdkMainHandler = new Handler(Looper.getMainLooper(),this);
        this.mContext = context;
        mSdkConfig = sdkConfig;
        // Screenshots live under the app's external Documents folder, e.g.
        // <files>/Documents/screenshots/<phoneId>.png as built in connectScreenShotDevices.
        SCREENSHOT_DIR = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/screenshots";
        LaunchHelper.init(SCREENSHOT_DIR);
        Log.setEnable(sdkConfig.isEnableLog());
        SpConst.initSpConfig(context, sdkConfig.getLiveRoomId());
        ErrMessage.initMessage(context);
        // Bridge for client session callbacks; start and joinZennoRio later give it the
        // StartConfig or its listener.
        mCloudCallbackImpl = new CloudCallbackImpl(context, sdkConfig.getSdkInitListener());
        CloudAppEnv appEnv = sdkConfig.getAppEnv();
        String defaultUserPhoneId = "";
        // Only these two environments set a member id and a default phone id. The chosen values
        // feed CloudAppClient.init, setMemberId and the init result below.
        if (appEnv == CloudAppEnv.PRO_CLUSTER) {
            mMemberId = "172";
            defaultUserPhoneId = "13300000106";
        } else if (appEnv == CloudAppEnv.PRO) {
            mMemberId = "604";
            defaultUserPhoneId = "13200000267";
        }
        CloudAppClient.init(context, mCloudCallbackImpl, sdkConfig.getAppEnv(), sdkConfig.isEnableLog(), sdkConfig.isSupport265(), sdkConfig.isEnableStretch(), defaultUserPhoneId, true);
        // Registers this object for upload events, which arrive in onSuccess, onError and
        // onProgress.
        CloudAppClient.setUploadGlobalListener(this);
        // A player type chosen here can be replaced per session by start when the StartConfig
        // requests a protocol.
        if (Constants.isBoxRTSA()) {
            CloudAppClient.setPlayerType(PlayerType.PLAYER_RTSA);
        }
        CloudAppClient.usePoolApi(sdkConfig.isUsePoolAPI());
        CloudAppClient.setChannel("9377app");
        CloudAppClient.setMemberId(mMemberId);
        if (Constants.isWX()) {
            CloudAppClient.enableShadowVersionProtocol(false);
        } else {
            CloudAppClient.enableShadowVersionProtocol(true);
        }
        if (Constants.isBoxStream()) {
            CloudAppClient.setRtsa2StreamParams(false, 2, 30);
        }
        if (!TextUtils.isEmpty(sdkConfig.getBusinessChannelCode())) {
            Log.i(TAG, "getBusinessChannelCode = " + sdkConfig.getBusinessChannelCode());
            CloudAppClient.setClientGroupCode(sdkConfig.getBusinessChannelCode());
        }
        // Only created when absent, so a repeated init keeps the first monitor and the Context it
        // was built with.
        if (mDeviceKeyMonitor == null) {
            mDeviceKeyMonitor = new DeviceKeyMonitor(context, new DeviceKeyMonitor.OnKeyListener() {
                // Home presses do nothing and recent-apps presses are only logged.
                @Override
                public void onHomeClick() {
                }

                @Override
                public void onRecentClick() {
                    Log.i(TAG, " onRecentClick notify ");
                }
            });
        }
        // The init listener is told synchronously, before init returns, with code 200 and a JSON
        // body carrying the projectId chosen above.
        if (sdkConfig.getSdkInitListener() != null) {
            JSONObject res = new JSONObject();
            try {
                res.putOpt("action", "init");
                res.putOpt("result", "success");
                res.putOpt("code", "1");
                res.putOpt("projectId", mMemberId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sdkConfig.getSdkInitListener().onInitResult(200, res.toString());
        }
        return true;
    }

    /**
     * Returns false if init has not run, the config is null, or the storage check fails; otherwise
     * it returns LaunchHelper.startCloudPhone's result. The pending manual screenshot listener is
     * cleared even before the null checks, so a waiting request is dropped without an answer.
     */
    @Override
    public boolean start(Context context, StartConfig startConfig) {
        Log.i(TAG, "[trace]  start BEGIN ------- ");
        mContext = context;
        mScreenshotManualListener = null;
        if (mSdkConfig == null || startConfig == null) {
            return false;
        }
        int streamingProtocol = startConfig.getProtocol();
        Log.i(TAG, "streamingProtocol " + streamingProtocol);
        // Protocol 1 selects ACS and 2 selects RTSA. 0, negatives and any other value keep the
        // player type set earlier, e.g. by init.
        if (streamingProtocol > 0) {
            if (streamingProtocol == 1) {
                CloudAppClient.setPlayerType(PlayerType.PLAYER_ACS);
            } else if (streamingProtocol == 2) {
                CloudAppClient.setPlayerType(PlayerType.PLAYER_RTSA);
            }
        }
        if (mCloudCallbackImpl != null) {
            mCloudCallbackImpl.setStartConfig(startConfig);
        }
        this.mStartConfig = startConfig;
        // When checking is on and READ_EXTERNAL_STORAGE is missing, checkPermission may prompt the
        // user, but this launch still fails at once with a 400 onUserPermission message. The
        // caller must call start again after the grant.
        if (mSdkConfig.isPermissionCheck()) {
            if (!checkPermission(context)) {
                JSONObject res = new JSONObject();
                try {
                    res.put("action", "onUserPermission");
                    res.put("message", "Need permissions: " + Manifest.permission.READ_EXTERNAL_STORAGE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                startConfig.getListener().onMessage(400, res.toString());
                return false;
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString("pkgName", startConfig.getPkgName());
        bundle.putString("accessToken", startConfig.getuToken());
        bundle.putString("secretKey", startConfig.getuKey());
        bundle.putInt("hangUpTime", startConfig.getKeepingTime());
        bundle.putString("userPhoneId", startConfig.getUserPhoneId());
        // A blank user id falls back to the random id kept in SpConst.
        bundle.putString("userId", TextUtils.isEmpty(startConfig.getUserId()) ? SpConst.sRandomUserId : startConfig.getUserId());
        bundle.putString("config", startConfig.getGameConfig());
        // cloud_type comes from the SdkConfig, not the StartConfig: CLOUD_TYPE_APP gives
        // "cloudapp" and every other type gives "cloudphone".
        bundle.putString("cloud_type", mSdkConfig.getCloudType() == CloudType.CLOUD_TYPE_APP ? "cloudapp" : "cloudphone");
        bundle.putInt("vencType", mSdkConfig.getEncoderType());
        bundle.putBoolean("useQueue", startConfig.isQueue());
        bundle.putBoolean("fastLaunch", true);
        bundle.putInt("idleTime", startConfig.getIdleTime());
        bundle.putInt("position", startConfig.getDevicePosition());
        android.util.Log.i(TAG, "start config orientation " + startConfig.getOrientation() + ", cloudType " + bundle.getString("cloud_type"));
        bundle.putInt("orientation", startConfig.getOrientation());

        if (!TextUtils.isEmpty(startConfig.getScreenShotUrl())) {
            bundle.putString("screenshot_callback_url", startConfig.getScreenShotUrl());
        }
        if (!TextUtils.isEmpty(startConfig.getTransportMode())) {
            bundle.putString("transportMode", startConfig.getTransportMode());
        }
        // Queue mode installs the client's default queue UI listener and, below, launches with the
        // "join" method instead of "start".
        if (startConfig.isQueue()) {
            CloudAppClient.setQueueListener(new CloudAppDefaultQueueUiListener());
        }
        // Zero means unset and leaves the client's current upload bandwidth untouched.
        if (startConfig.getUploadAppBandwidth() != 0) {
            Log.d(TAG, "setUploadBandwidth = " + startConfig.getUploadAppBandwidth());
            CloudAppClient.setUploadBandwidth(startConfig.getUploadAppBandwidth());
        }

        // Frame aspect precedence is: an explicit type in the config, then a value saved for this
        // phone (-1 means none saved), then FRAME_ASPECT_NON. The client receives the enum
        // ordinal, so reordering FrameAspectType changes the value sent.
        if (startConfig.getFrameAspectType() != null) {
            Log.d(TAG, "setSpecifyFrameAspect = " + startConfig.getFrameAspectType().ordinal());
            CloudAppClient.setSpecifyFrameAspect(false, startConfig.getFrameAspectType().ordinal());
        } else if (SpConst.getResolutionState(context, startConfig.getUserPhoneId()) != -1) {
            CloudAppClient.setSpecifyFrameAspect(false, SpConst.getResolutionState(context, startConfig.getUserPhoneId()));
        } else {
            CloudAppClient.setSpecifyFrameAspect(false, FrameAspectType.FRAME_ASPECT_NON.ordinal());
        }
        Log.i(TAG, " startCloudPhone BEGIN costTime ------- ");
        return LaunchHelper.startCloudPhone(context, startConfig, bundle, SCREENSHOT_DIR, startConfig.isQueue() ? "join" : "start");
    }

    /**
     * Sends the enum ordinal as the profile, so constant order matters: e.g. the third
     * QualityLevel constant becomes profile 2. Always returns true.
     */
    @Override
    public boolean tuneQuality(QualityLevel level) {
        CloudAppClient.setProfile(level.ordinal());
        return true;
    }

    /**
     * Stops key monitoring and screenshot connections before shutting down the client, then clears
     * activities, the SdkConfig and the Context. mStartConfig and the stored listeners are kept.
     * Methods that check mSdkConfig fail until init runs again.
     */
    @Override
    public boolean fini() {
        if (mDeviceKeyMonitor != null) {
            mDeviceKeyMonitor.unregister();
            mDeviceKeyMonitor = null;
        }
        disconnectScreenshotDevices();
        CloudAppClient.fini();
        ActivityCollector.removeAllActivity();
        mSdkConfig = null;
        mContext = null;
        return true;
    }

    @Override
    public String getDeviceId() {
        return CloudAppClient.getDeviceId();
    }

    /**
     * Asynchronous: the listener gets 200 with the raw response or 400 with the error text, and a
     * null listener simply drops the result. The list and renewal requests below follow the same
     * pattern.
     */
    @Override
    public void requestDeviceDistribute(Bundle bundle, ICloudSdkListener listener) {
        CloudAppClient.requestDeviceDistribute(bundle, new IRequestListener() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, " ====== requestDeviceDistribute onSuccess ====== " + response);
                if (listener != null) {
                    listener.onMessage(200, response);
                }
            }

            @Override
            public void onError(String message) {
                Log.d(TAG, " ====== requestDeviceDistribute onError ====== " + message);
                if (listener != null) {
                    listener.onMessage(400, message);
                }
            }
        });
    }

    @Override
    public void requestDeviceList(Bundle bundle, ICloudSdkListener listener) {
        CloudAppClient.requestDeviceList(bundle, new IRequestListener() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, " ====== requestDeviceList onSuccess ====== " + response);
                if (listener != null) {
                    listener.onMessage(200, response);
                }
            }

            @Override
            public void onError(String message) {
                Log.d(TAG, " ====== requestDeviceList onError ====== " + message);
                if (listener != null) {
                    listener.onMessage(400, message);
                }
            }
        });
    }

    @Override
    public void requestDeviceRenewal(Bundle bundle, ICloudSdkListener listener) {
        CloudAppClient.requestDeviceRenewal(bundle, new IRequestListener() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, " ====== requestDeviceRenewal onSuccess ====== " + response);
                if (listener != null) {
                    listener.onMessage(200, response);
                }
            }

            @Override
            public void onError(String message) {
                Log.d(TAG, " ====== requestDeviceRenewal onError ====== " + message);
                if (listener != null) {
                    listener.onMessage(400, message);
                }
            }
        });
    }

    /**
     * Connects the screenshot pipeline for one phone and arms the reset timer. The interval comes
     * from the bundle, else from mStartConfig, else the default of 60: e.g. bundle 0 and config 30
     * gives 30, and both 0 gives 60. A successful capture is delivered later through
     * notifyToUpLayerScreenshotUpdate, not through the listener passed here.
     */
    private void actionGetScreenShot(Bundle bundle, ICloudSdkListener listener) {
        String accessToken = bundle.getString("accessToken");
        String userPhoneId = bundle.getString("userPhoneId");
        String userId = bundle.getString("userId");
        int [] resolution = bundle.getIntArray("screenshot_resolution");
        int screenshotInterval = bundle.getInt("screenshotInterval");
        if (screenshotInterval == 0 && mStartConfig != null && mStartConfig.getScreenshotInterval() != 0) {
            screenshotInterval = mStartConfig.getScreenshotInterval();
        }
        if (screenshotInterval == 0) {
            screenshotInterval = SCREENSHOT_INTERNAL_DEF;
        }
        // Refresh mode depends only on whether a StartConfig has been stored. With one, the
        // running connection is updated; without one, history is cleared and a new connection is
        // made.
        boolean isConnect = connectScreenShotDevices(mStartConfig != null, userPhoneId, accessToken, screenshotInterval, resolution);
        Log.d(TAG, "actionGetScreenShot interval = " + screenshotInterval + ", " + isConnect);
        if (!isConnect) {
            respScreenshotFailed(listener);
        } else {
            // Records which phone the manual request waits for and gives it 30 seconds (30 * 1000
            // ms) before handleMessage drops the pending listener.
            mCurScreenShotUserPhoneId = userPhoneId;
            if (mSdkMainHandler != null) {
                mSdkMainHandler.sendEmptyMessageDelayed(MSG_SCREENSHOT_REFRESH_RESET, 30 * 1000);
            }
        }
    }

    /**
     * Dispatches on screenshotChannel. The SDK channel captures through the device connection. The
     * URL channel, or any bundle carrying screenshot_callback_url, asks the server to deliver to
     * that URL. A bundle matching neither branch gets no callback at all. A missing pkgName is
     * filled into the caller's Bundle before either path uses it.
     */
    @Override
    public void notifyScreenshot(Bundle bundle, ICloudSdkListener listener) {
        if (bundle == null) {
            Log.d(TAG, " ====== notifyScreenshot bundle is null return  ====== ");
            if (listener != null) {
                listener.onMessage(400, "参数错误");
            }
            return;
        }
        try {
            int channel = bundle.getInt("screenshotChannel");
            String userPhoneId = bundle.getString("userPhoneId");
            String screenshotUrl = bundle.getString("screenshot_callback_url");
            if (TextUtils.isEmpty(bundle.getString("pkgName"))) {
                bundle.putString("pkgName", "qcom.android");
            }
            // Compared against the enum ordinal, so the int in the bundle must follow
            // ScreenshotChannel's declaration order. An absent key reads as 0, which is the first
            // constant.
            if (channel == ScreenshotChannel.SDK.ordinal()) {
                Log.d(TAG, " ====== notifyScreenshot SDK  ====== ");
                // Only one manual request runs at a time: a second caller is neither queued nor
                // answered.
                if (mScreenshotManualListener != null) {
                    Log.d(TAG, "return line429");
                    // 处理中等待最近的结果
                    return;
                }
                // Stored before any network work so that overlapping calls are turned away
                // immediately.
                mScreenshotManualListener = listener;
                // A cached IP means the connection details are already known. Otherwise the
                // phone's IP is fetched first, and the capture goes ahead only if the reply's code
                // is "1".
                if (SpUtils.isExistUserId(userPhoneId) && !TextUtils.isEmpty(SpUtils.getIP(userPhoneId))) {
                    // 获取最新连接链接信息
                    actionGetScreenShot(bundle, listener);
                } else {
                    // 请求最新的boxIP
                    Log.d(TAG, "to get phone");
                    CloudAppClient.requestUserPhoneIp(bundle, new IRequestListener() {
                        @Override
                        public void onSuccess(String response) {
                            Log.d(TAG, "notifyScreenshot cb " + response);
                            try {
                                JSONObject obj = new JSONObject(response);
                                String code = obj.optString("code");
                                if ("1".equals(code)) {
                                    Log.d(TAG, "notifyScreenshot action ");
                                    actionGetScreenShot(bundle, listener);
                                } else {
                                    Log.d(TAG, "notifyScreenshot failed ");
                                    respScreenshotFailed(listener);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                respScreenshotFailed(listener);
                            }
                        }

                        @Override
                        public void onError(String message) {
                            Log.d(TAG, "notifyScreenshot failed " + message);
                            respScreenshotFailed(listener);
                        }
                    });
                }
            } else if (channel == ScreenshotChannel.URL.ordinal() || !TextUtils.isEmpty(screenshotUrl)) {
                CloudAppClient.notifyScreenshot(bundle, new IRequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        Log.d(TAG, " ====== notifyScreenshot onSuccess ====== " + response);
                        try {
                            JSONObject obj = new JSONObject(response);
                            String code = obj.optString("code");
                            String message = obj.optString("message");

                            if ("1".equals(code)) {
                                Log.d(TAG, "notifyScreenshot cb ");
                                JSONObject res = new JSONObject();
                                JSONObject data = new JSONObject();
                                try {
                                    res.putOpt("action", "onScreenshotUpdate");
                                    data.putOpt("path", screenshotUrl);
                                    data.putOpt("deviceId",userPhoneId);
                                    res.putOpt("data", data);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (listener != null) {
                                    listener.onMessage(200, res.toString());
                                }
                            } else {
                                Log.d(TAG, "notifyScreenshot failed ");
                                respScreenshotFailed(listener);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            respScreenshotFailed(listener);
                        }
                    }

                    // Transport errors pass the raw message with 400 here, whereas a reply with a
                    // non-"1" code goes through respScreenshotFailed.
                    @Override
                    public void onError(String message) {
                        Log.d(TAG, " ====== notifyScreenshot onError ====== " + message);
                        if (listener != null) {
                            listener.onMessage(400, message);
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Any exception while reading the bundle or issuing the request ends in a 400
            // parameter-error message.
            e.printStackTrace();
            if (listener != null) {
                listener.onMessage(400, "参数错误");
            }
        }
    }

    /**
     * Reports the generic not-running failure with 400, cancels the reset timer and clears the
     * pending manual request, so a new notifyScreenshot can start.
     */
    private void respScreenshotFailed(ICloudSdkListener listener) {
        Log.d(TAG, "respScreenshotFailed ");
        if (listener != null) {
            listener.onMessage(400, "未获取到当前云机信息，请检查云机已在运行中！");
        }
        if (mSdkMainHandler != null) {
            mSdkMainHandler.removeMessages(MSG_SCREENSHOT_REFRESH_RESET);
        }
        mScreenshotManualListener = null;
        mCurScreenShotUserPhoneId = null;
    }

    /**
     * Errors are first checked for an invalid-token reply, which is reported to the init listener
     * before the caller's listener gets 400.
     */
    @Override
    public void pollingGetScreenshot(Bundle bundle, ICloudSdkListener listener) {
        CloudAppClient.pollingGetCaptureScreenshotUrl(new IRequestListener() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, " ====== pollingGetScreenshot onSuccess ====== " + response);
                if (listener != null) {
                    listener.onMessage(200, response);
                }
            }

            @Override
            public void onError(String message) {
                Log.d(TAG, " ====== pollingGetScreenshot onError ====== " + message);
                makeApiInvalidTokenCallback(message);
                if (listener != null) {
                    listener.onMessage(400, message);
                }
            }
        });
    }

    /**
     * Only INSTALL does any work. UNINSTALL and any other action type return without work or
     * callback. Each upload is started with no per-call listener.
     */
    @Override
    public void requestUploadApps(String actionType, Map<String, String> appInfos) {
        Log.d(TAG, " requestUploadApps === " + actionType);
        switch (actionType) {
            case "INSTALL":
                // Keys are package names and values local file paths. Empty paths and files that
                // do not exist are skipped without telling the caller.
                for (String pkgName : appInfos.keySet()) {
                    String filePath = appInfos.get(pkgName);
                    if (TextUtils.isEmpty(filePath)) {
                        Log.d(TAG, " filePath is empty");
                        continue;
                    }
                    File file = new File(filePath);
                    if (!file.exists()) {
                        Log.d(TAG, String.format(" file %s not exists", filePath));
                        continue;
                    }
                    CloudAppClient.uploadFile(pkgName, filePath, null);
                }
                break;
            case "UNINSTALL":
                break;
        }
    }

    @Override
    public void uploadFileToCloudPhone(String path, String customInfo, FileMimeType type) {
        CloudAppClient.uploadFile(path, customInfo, type, null);
    }

    @Override
    public Set<String> getUploadingFiles() {
        return CloudAppClient.getUploadingList();
    }

    @Override
    public void cancelUploadFile(String filePath) {
        CloudAppClient.cancelUploadFile(filePath);
    }

    @Override
    public void updateTokenAndSecret(String uToken, String uKey) {
        Log.d(TAG, "updateTokenAndSecret ");
        CloudAppClient.updateTokenAndSecret(uToken, uKey);
    }

    /**
     * The list is stored by reference, so later changes the caller makes to it change which
     * devices connectScreenShotDevices includes.
     */
    @Override
    public void setDeviceList(List<String> userPhoneIdList) {
        Log.d(TAG, "setDeviceList is empty ? " + (userPhoneIdList == null));
        mCurUserPhoneIdList = userPhoneIdList;
    }

    @Override
    public void reboot(Bundle bundle) {
        CloudAppClient.reboot(bundle);
    }

    @Override
    public void sendMsgToCloud(String msg) {
        CloudAppClient.sendExtMessageToCloud(msg);
    }

    /**
     * If camera permission is denied, it is requested and the method returns without opening the
     * scanner, so the caller must call again after the grant. Otherwise the scan result comes back
     * in the activity's onActivityResult under requestCode.
     */
    @Override
    public void startScanQRCode(Activity activity, int requestCode) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PermissionChecker.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 65280);
            return;
        }
        Intent intent = new Intent(activity, CaptureActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Parses the join link into a Bundle, lets a non-null config add credentials and ids, then
     * picks a route: the live-play activity, the custom player activity, or the client's own join
     * with its menu. An empty link returns at once with no callback.
     */
    @Override
    public void joinZennoRio(Context context, String joinUrl, StartConfig startConfig) {
        if (TextUtils.isEmpty(joinUrl)) {
            return;
        }
        Bundle bundle = parseJoinCloudParams(joinUrl);
        if (startConfig != null) {
            mStartConfig = startConfig;
            if (mCloudCallbackImpl != null) {
                mCloudCallbackImpl.setCloudSdkListener(startConfig.getListener());
            }
            // Config credentials replace the link's k= and t= values only when both token and key
            // are non-empty. userPhoneId is always taken from the config, even when it is null.
            if (!TextUtils.isEmpty(startConfig.getuToken()) && !TextUtils.isEmpty(startConfig.getuKey())) {
                bundle.putString("accessToken", startConfig.getuToken());
                bundle.putString("secretKey", startConfig.getuKey());
            }
            bundle.putString("userPhoneId", startConfig.getUserPhoneId());
            bundle.putString("userId", TextUtils.isEmpty(startConfig.getUserId()) ? SpConst.sRandomUserId : startConfig.getUserId());
            
            // The live-play route forces orientation 1 and uses FLAG_ACTIVITY_NEW_TASK because the
            // Context need not be an Activity.
            if (startConfig.isJoinUseLivePlayUI()) {
                Log.i(TAG, "joinZennoRio with livePlayUI");
                bundle.putInt("orientation", 1);
                Intent intent = new Intent(context, CloudJoinLivePlayActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("method", "join");
                intent.putExtras(bundle);
                context.startActivity(intent);
                return;
            }

            // 设置自定义浮窗
            if (!startConfig.isUseDefaultUI()) {
                Log.d(TAG, "joinZennoRio with customize ui");
                // The custom-UI route hands the same Bundle to CloudPlayerActivity with method
                // "join".
                Intent intent = new Intent(context, CloudPlayerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("method", "join");
                intent.putExtras(bundle);
                context.startActivity(intent);
                return;
            }
        }
        // Default route, reached with no config or with the default UI. The user id is reset to
        // the random SpConst id even if the config supplied one, and show_menu is set to true.
        bundle.putString("userId", SpConst.sRandomUserId);
        bundle.putBoolean("show_menu", true);
        CloudAppClient.join(null, bundle);
    }

    /**
     * Only checks that the three substrings are present, e.g. ".../open/params?s=a&k=b&t=c"
     * passes. The values themselves are not checked. parseJoinCloudParams reads only links
     * containing "/game.html?".
     */
    @Override
    public boolean verifyJoinLinkParams(String joinUrl) {
        if (TextUtils.isEmpty(joinUrl)) {
            return false;
        }
        return joinUrl.contains("open/params?s=") && joinUrl.contains("&k=") && joinUrl.contains("&t=");
    }

    /**
     * Only stores the listener and the user id; this method makes no request and does not call the
     * listener.
     */
    @Override
    public void loginWithIM(Context context, String userId, String sign, IImLoginListener listener) {
        mIImLoginListener = listener;
        mUserId = userId;
    }

    @Override
    public void joinLiveRoom(String liveRoomId, IImJoinGroupListener listener) {
        mIImJoinGroupListener = listener;
    }

    @Override
    public void updateIMUserInfo(String userId, String name, String headUrl, int gender, int age, long birthday) {

    }

    /**
     * Returns an empty Bundle unless the link contains "/game.html?". Values are taken verbatim
     * without URL decoding, and a repeated prefix keeps the last value, e.g. "...?s=a&s=b" yields
     * roomSession "b".
     */
    private Bundle parseJoinCloudParams(String joinUrl) {
        Bundle bundle = new Bundle();
        if (joinUrl.contains("/game.html?")) {
            // Splitting on "&" keeps the path in the first segment, e.g. "…/game.html?s=abc&k=x"
            // gives "…/game.html?s=abc" and "k=x". Each segment is cut after its last "?" and read
            // only by the prefix it starts with, so roomSession is "abc".
            String[] paramsArr = joinUrl.split(splitTag);
            for (String param : paramsArr) {
                // lastIndexOf returns -1 when a segment has no '?', so adding 1 keeps the whole
                // segment.
                param = param.substring(param.lastIndexOf('?') + 1);
                // 根据路由解析
                int startIndex = param.startsWith(sessionPrefix) ? 0 : -1;
                if (startIndex >= 0) {
                    String roomSessionId = param.subSequence(startIndex + sessionPrefix.length(), param.length()).toString();
                    bundle.putString("roomSession", roomSessionId);
                }
                // p= fills both pkgs and pkgName with the same value.
                int startIndex2 = param.startsWith(pkgsPrefix) ? 0 : -1;
                if (startIndex2 >= 0) {
                    String pkgs = param.subSequence(startIndex2 + pkgsPrefix.length(), param.length()).toString();
                    bundle.putString("pkgs", pkgs);
                    bundle.putString("pkgName", pkgs);
                }

                int startIndexK = param.startsWith(secretKeyPrefix) ? 0 : -1;
                if (startIndexK >= 0) {
                    String key = param.subSequence(startIndexK + secretKeyPrefix.length(), param.length()).toString();
                    bundle.putString("secretKey", key);
                }

                int startIndexT = param.startsWith(tokenPrefix) ? 0 : -1;
                if (startIndexT >= 0) {
                    String token = param.subSequence(startIndexT + tokenPrefix.length(), param.length()).toString();
                    bundle.putString("accessToken", token);
                }

                int startIndexD = param.startsWith(phoneIdPrefix) ? 0 : -1;
                if (startIndexD >= 0) {
                    String phoneId = param.subSequence(startIndexD + phoneIdPrefix.length(), param.length()).toString();
                    bundle.putString("userPhoneId", phoneId);
                }

                int startIndexO = param.startsWith(ownerPrefix) ? 0 : -1;
                if (startIndexO >= 0) {
                    String owner = param.subSequence(startIndexO + ownerPrefix.length(), param.length()).toString();
                    bundle.putString("owner", owner);
                }
            }
        }
        return bundle;
    }

    public StartConfig getStartConfig() {
        return mStartConfig;
    }

    public SdkConfig getSdkConfig() {
        return mSdkConfig;
    }

    /**
     * Joins a live-room link with a config built here: the live-play UI flag, the live menu
     * layout, mUserId as both user and phone id, and a listener that shows 400 messages as a
     * toast. It shows a toast and returns when the link is empty, and returns silently when no
     * Context is stored.
     */
    private void joinCloudTphdGame(String joinUrl) {
        if (mContext == null) {
            Log.d(TAG, "joinCloudTphdGame context is null return ");
            return;
        }
        if (TextUtils.isEmpty(joinUrl)) {
            Toast.makeText(mContext, "暂无直播间在线！", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.d(TAG, "joinCloudTphdGame :: " + joinUrl);
        FloatUIConfig config = new FloatUIConfig();
        config.floatMenuLayoutResId = R.layout.customize_menu_live;
        StartConfig startConfig = new StartConfig.Builder(null, null)
                .setJoinLivePlayerUI(true)
                .customizeFloatUiConfig(config)
                .setUserId(mUserId)
                .setUserPhoneId(mUserId)
                .setListener(new ICloudSdkListener() {
                    @Override
                    public boolean onMessage(int code, String msg) {
                        Log.i(TAG, "joinZennoRio callback message " + msg);
                        if (code == 400) {
                            Toast.makeText(mContext, "onError :: " + msg, Toast.LENGTH_SHORT).show();
                        }
                        return false;
                    }
                }).create();
        joinZennoRio(mContext, joinUrl, startConfig);
    }

    /**
     * Closes the screenshot connections opened by connectScreenShotDevices; fini calls it before
     * shutting down the client.
     */
    private void disconnectScreenshotDevices() {
        CloudAppClient.disconnectDevices();
    }

    /**
     * Builds connect parameters for either one phone or all cached phones, then updates or starts
     * the client's screenshot connection. Returns false when no phone info is cached or building
     * the JSON throws. Otherwise it returns true, even when the device array ends up empty, e.g.
     * for a phone id that is not cached.
     */
    public boolean connectScreenShotDevices(boolean isRefresh, String openUserPhoneId, String accessToken, int screenshotInterval, int[] resolution) {
        Log.i(TAG, "==== connectScreenShotDevices begin ===== ");
        // createDir
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                createScreenshotDir();
            }
        });
        // Cached phone info from SpUtils; the map's values are the phone ids used as keys for the
        // IP, port and box id lookups below.
        Map<String, String> map = SpUtils.getUserPhoneInfoMap();
        if (map == null || map.size() == 0) {
            Log.d(TAG, "  connectScreenShotDevices line799 return");
            return false;
        }
        try {
            // Blocks the calling thread for 100 ms before the parameters are built.
            Thread.sleep(100);
            Log.i(TAG, "connectScreenShotDevices start connect ");
            JSONObject params = new JSONObject();
            params.put("userId", openUserPhoneId);
            params.put("token", accessToken);
            // Fixed capture settings sent with every connect: compressRatio 0.5 and quality 100.
            params.put("compressRatio", 0.5);
            params.put("quality", 100);
            JSONArray deviceArr = new JSONArray();
            // 全部的截图保存到本地
            if (TextUtils.isEmpty(openUserPhoneId)) {
                // An empty phone id means every cached phone that also appears in the
                // setDeviceList list. Each one gets its own file, <dir>/<phoneId>.png, which later
                // screenshot updates point to.
                for (Map.Entry<String, String> item : map.entrySet()) {
                    if (!checkIsCurrentUserListDevices(item.getValue())) {
                        continue;
                    }
                    JSONObject deviceObj = new JSONObject();
                    // userPhoneId
                    deviceObj.put("userPhoneId", item.getValue());
                    // 保存图片的路径
                    deviceObj.put("screenshotPath", SCREENSHOT_DIR + "/" + item.getValue() + ".png");
                    // address
                    deviceObj.put("address", SpUtils.getIP(item.getValue()));
                    // aport
                    deviceObj.put("aport", SpUtils.getPort(item.getValue()));
                    // boxId
                    deviceObj.put("deviceId", SpUtils.getBoxId(item.getValue()));
                    deviceArr.put(deviceObj);
                }
            } else {
                // A specific phone is added only if SpUtils knows it; otherwise the array stays
                // empty and the connect still goes ahead.
                if (SpUtils.isExistUserId(openUserPhoneId)) {
                    JSONObject deviceObj = new JSONObject();
                    // userPhoneId
                    deviceObj.put("userPhoneId", openUserPhoneId);
                    // 保存图片的路径
                    deviceObj.put("screenshotPath", SCREENSHOT_DIR + "/" + openUserPhoneId + ".png");
                    // address
                    deviceObj.put("address", SpUtils.getIP(openUserPhoneId));
                    // aport
                    deviceObj.put("aport", SpUtils.getPort(openUserPhoneId));
                    // boxId
                    deviceObj.put("deviceId", SpUtils.getBoxId(openUserPhoneId));
                    deviceArr.put(deviceObj);
                }
            }
            params.put("devices", deviceArr);
            Log.i(TAG, "connectScreenShotDevices isRefresh " + isRefresh);
            // 不输出 token
            Log.i(TAG, "connectScreenShotDevices connectDevices " + deviceArr.toString());
            // An interval of 0 falls back to 60 here as well, so direct callers get the same
            // default as actionGetScreenShot.
            ScreenshotHistory.setIntervalMs(screenshotInterval == 0 ? SCREENSHOT_INTERNAL_DEF : screenshotInterval);
            // Refresh keeps history and updates the running connection for this phone. A fresh
            // connect clears ScreenshotHistory first, so repeat detection starts over.
            if (isRefresh) {
                CloudAppClient.updateScreenShot(false, params, screenshotInterval == 0 ? SCREENSHOT_INTERNAL_DEF : screenshotInterval, openUserPhoneId);
            } else {
                ScreenshotHistory.clear();
                CloudAppClient.connectDevices(params, screenshotInterval == 0 ? SCREENSHOT_INTERNAL_DEF : screenshotInterval);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Linear scan of mCurUserPhoneIdList using equals; an empty id, or a null or empty list,
     * returns false.
     */
    private boolean checkIsCurrentUserListDevices(String userPhoneId) {
        if (TextUtils.isEmpty(userPhoneId)) {
            Log.w(TAG, "Not userPhoneId list data ...");
            return false;
        }
        if (mCurUserPhoneIdList != null && mCurUserPhoneIdList.size() > 0) {
            for (String deviceId : mCurUserPhoneIdList) {
                if (userPhoneId.equals(deviceId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Delivers a finished screenshot. The general listener (the argument, else the StartConfig
     * listener) gets 200 if the file exists and 400 otherwise. The pending manual listener is
     * answered only when deviceId matches the phone it waits for. Empty arguments, unknown phones
     * and repeats flagged by ScreenshotHistory clear the pending manual request without answering
     * it.
     */
    public void notifyToUpLayerScreenshotUpdate(String deviceId, String filePath, ICloudSdkListener listener) {
        Log.d(TAG, "======> cb notifyToUpLayerScreenshotUpdate deviceId " + deviceId);
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(filePath)) {
            mScreenshotManualListener = null;
            return;
        }
        if (!SpUtils.isExistUserId(deviceId)) {
            Log.d(TAG, "notifyToUpLayerScreenshotUpdate not exist return");
            mScreenshotManualListener = null;
            return;
        }
        // The reset timer is cancelled before the repeat check, so even a skipped duplicate stops
        // the 30-second reset.
        if (mSdkMainHandler != null) {
            mSdkMainHandler.removeMessages(MSG_SCREENSHOT_REFRESH_RESET);
        }
        if (ScreenshotHistory.isDoubleRepeat(deviceId)) {
            Log.d(TAG, "notifyToUpLayerScreenshotUpdate isDoubleRepeat return");
            mScreenshotManualListener = null;
            return;
        }
        JSONObject res = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            res.putOpt("action", "onScreenshotUpdate");
            data.putOpt("path", filePath);
            data.putOpt("deviceId",deviceId);
            res.putOpt("data", data);
            // Fallback listener: the caller's, else the one from the latest StartConfig.
            if (listener == null && mStartConfig != null && mStartConfig.getListener() != null) {
                listener = mStartConfig.getListener();
            }
            File tmp = new File(filePath);
            if (tmp.exists()) {
                if (listener != null) {
                    listener.onMessage(200, res.toString());
                    Log.d(TAG, "notifyToUpLayerScreenshotUpdate  success " + res.toString());
                }
                if (mScreenshotManualListener != null) {
                    // Example: with pending id "A", an update for "A" answers the request and
                    // clears it. An update for "B" leaves it waiting while "A" is still cached,
                    // and drops it if "A" is no longer known.
                    if (!TextUtils.isEmpty(mCurScreenShotUserPhoneId) && mCurScreenShotUserPhoneId.equals(deviceId)) {
                        // 手动模式
                        mScreenshotManualListener.onMessage(200, res.toString());
                        Log.d(TAG, "notifyToUpLayerScreenshotUpdate specify cb success " + res.toString());
                        mCurScreenShotUserPhoneId = null;
                        mScreenshotManualListener = null;
                    } else {
                        if (!SpUtils.isExistUserId(mCurScreenShotUserPhoneId)) {
                            mCurScreenShotUserPhoneId = null;
                            mScreenshotManualListener = null;
                            Log.i(TAG, " notifyToUpLayerScreenshotUpdate isExistUserId not clear ");
                        } else {
                            Log.i(TAG, " notifyToUpLayerScreenshotUpdate nothing ");
                        }
                    }
                }
            } else {
                // Same routing as the success branch, but with 400 and a message saying the
                // screenshot file is missing.
                res.putOpt("message", "截图文件不存在, 请确认是否已开启云机");
                if (listener != null) {
                    listener.onMessage(400, res.toString());
                    Log.d(TAG, "notifyToUpLayerScreenshotUpdate  failed " + res.toString());
                }
                if (mScreenshotManualListener != null) {
                    if (!TextUtils.isEmpty(mCurScreenShotUserPhoneId) && mCurScreenShotUserPhoneId.equals(deviceId)) {
                        // 手动模式
                        mScreenshotManualListener.onMessage(400, res.toString());
                        Log.d(TAG, "notifyToUpLayerScreenshotUpdate specify cb failed " + res.toString());
                        mCurScreenShotUserPhoneId = null;
                        mScreenshotManualListener = null;
                    } else {
                        if (!SpUtils.isExistUserId(mCurScreenShotUserPhoneId)) {
                            mCurScreenShotUserPhoneId = null;
                            mScreenshotManualListener = null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while building the JSON or notifying sends 400 to the general listener
            // only, and the manual request is cleared without an answer.
            e.printStackTrace();
            try {
                res.putOpt("message", "截图不存在");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            if (listener != null) {
                listener.onMessage(400, res.toString());
            }
            mCurScreenShotUserPhoneId = null;
            mScreenshotManualListener = null;
        }
    }

    /**
     * Cancels the reset timer and, when a phone id is pending, answers the manual listener with
     * 400, an empty path and the given message. Both manual fields are always cleared.
     */
    public void notifyScreenshotConnectFailed(String msg) {
        Log.d(TAG, "notifyScreenshotConnectFailed msg = " + msg);
        if (mSdkMainHandler != null) {
            mSdkMainHandler.removeMessages(MSG_SCREENSHOT_REFRESH_RESET);
        }
        // 通知sdk层
        if (mScreenshotManualListener != null) {
            JSONObject res = new JSONObject();
            JSONObject data = new JSONObject();
            if (!TextUtils.isEmpty(mCurScreenShotUserPhoneId)) {
                try {
                    res.putOpt("action", "onScreenshotUpdate");
                    data.putOpt("path", "");
                    data.putOpt("deviceId",mCurScreenShotUserPhoneId);
                    res.putOpt("data", data);
                    res.putOpt("message", msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mScreenshotManualListener.onMessage(400, res.toString());
                Log.d(TAG, "notifyScreenshotConnectFailed " + res.toString());
            }
        }
        mCurScreenShotUserPhoneId = null;
        mScreenshotManualListener = null;
    }

    /**
     * mkdir creates only the final folder, so its parent, the Documents directory from
     * getExternalFilesDir in init, must already exist.
     */
    private void createScreenshotDir() {
        try {
            File file = new File(SCREENSHOT_DIR);
            if (!file.exists()) {
                file.mkdir();
                Log.i(TAG, "createScreenshotDir success");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "createScreenshotDir failed");
        }
    }

    /**
     * Returns false whenever READ_EXTERNAL_STORAGE is not granted, even when it starts a request,
     * because the grant arrives later. With an Activity it asks the system unless a rationale
     * should be shown, in which case it only logs; other Contexts cannot prompt.
     */
    private boolean checkPermission(Context context) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (context instanceof Activity) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Log.d(TAG, " User have not granted permission ");
                } else {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0xff11);
                    Log.d(TAG, " requestPermissions ");
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Maps the callback's fileMimeType name to an action: IMAGE gives onImageUploading, FILES
     * gives onFilesUploading, and any other constant gives onAppUploading. Enum valueOf throws
     * IllegalArgumentException for a name that is not a constant; callers catch it, which also
     * skips the fields they add afterwards.
     */
    private void assembleType(JSONObject result, JSONObject callback) throws JSONException {
        if (result == null || callback == null) {
            Log.d(TAG, String.format(" result is %s ,  callback is %s ", result, callback));
            return;
        }
        String fileMimeType = callback.optString("fileMimeType");
        FileMimeType mimeType = FileMimeType.valueOf(fileMimeType);
        switch (mimeType) {
            case IMAGE:
                result.putOpt("action", "onImageUploading");
                break;
            case FILES:
                result.putOpt("action", "onFilesUploading");
                break;
            default:
                result.putOpt("action", "onAppUploading");
                break;
        }
    }

    /**
     * Upload-finished callback. Sends 200 with action, pkgName and the raw response as message,
     * but only when init has run and the latest StartConfig has a listener; otherwise the event is
     * only logged.
     */
    @Override
    public void onSuccess(String response) {
        JSONObject result = new JSONObject();
        try {
            JSONObject callback = new JSONObject(response);
            assembleType(result, callback);
            String pkgName = callback.optString("pkgName");
            result.putOpt("pkgName", pkgName);
            result.putOpt("message", response);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mSdkConfig == null) {
            Log.d(TAG, " mSdkConfig is null");
            return;
        }
        ICloudSdkListener listener = mStartConfig == null ? null : mStartConfig.getListener();
        if (listener == null) {
            Log.d(TAG, " listener is null");
            return;
        }
        listener.onMessage(200, result.toString());
    }

    /**
     * Upload failure: shows an OK dialog with the server message on the current Activity, or the
     * stored Context if there is none. Pressing OK removes the package's launcher icon for the
     * StartConfig's phone. Separately from the dialog, the listener gets 400 with the same fields
     * as onSuccess.
     */
    @Override
    public void onError(String response) {
        String packageName = null;
        JSONObject callback = null;
        try {
            callback = new JSONObject(response);
            packageName = callback.optString("pkgName");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Context topActivity = Utils.getCurrentActivity();
            // The dialog needs some Context; with neither a top Activity nor mContext it is
            // skipped and only the listener is told.
            if (topActivity != null || mContext != null) {
                // Copied into an effectively final local so the click listener can capture it.
                String finalPackageName = packageName;
                if (topActivity == null) {
                    topActivity = mContext;
                }
                DialogUtils.showOkDialog(topActivity, callback.optString("message"), new CloudPlayerDialog.DialogListener() {
                    @Override
                    public void onClick(AlertDialog dialog) {
                        if (mStartConfig != null) {
                            CloudAppClient.removeIconFromLauncher(mStartConfig.getUserPhoneId(), finalPackageName, response, true);
                        }
                        DialogUtils.closeDialog(dialog);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject result = new JSONObject();
        try {
            assembleType(result, callback);
            result.putOpt("pkgName", packageName);
            result.putOpt("message", response);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mSdkConfig == null) {
            Log.d(TAG, " mSdkConfig is null");
            return;
        }
        ICloudSdkListener listener = mStartConfig == null ? null : mStartConfig.getListener();
        if (listener == null) {
            Log.d(TAG, " listener is null");
            return;
        }
        listener.onMessage(400, result.toString());
    }

    /**
     * Forwards upload progress as 200 with progress rounded to two decimals, e.g. 0.4567 becomes
     * round(45.67) / 100 = 0.46. The interface's default onProgress runs first.
     */
    @Override
    public void onProgress(String message, float progress) {
        Log.d(TAG, "upload onProgress = " + progress);
        IRequestListener.super.onProgress(message, progress);
        JSONObject result = new JSONObject();
        try {
            JSONObject callback = new JSONObject(message);
            assembleType(result, callback);
            String pkgName = callback.optString("pkgName");
            result.putOpt("pkgName", pkgName);
            result.putOpt("progress", Math.round(progress * 100f) / 100f);
            result.putOpt("message", message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mSdkConfig == null) {
            Log.d(TAG, " mSdkConfig is null");
            return;
        }
        ICloudSdkListener listener = mStartConfig == null ? null : mStartConfig.getListener();
        if (listener == null) {
            Log.d(TAG, " listener is null");
            return;
        }
        listener.onMessage(200, result.toString());
    }

    /**
     * Launches a shared device like start does, but with method "share". It adds sharedToken and
     * uses a fixed package name, and it sets none of cloud_type, protocol, queue listener,
     * bandwidth or frame aspect.
     */
    @Override
    public boolean openSharedDevice(Context context, StartConfig startConfig) {
        mContext = context;
        mScreenshotManualListener = null;
        if (mSdkConfig == null || startConfig == null) {
            return false;
        }
        if (mCloudCallbackImpl != null) {
            mCloudCallbackImpl.setStartConfig(startConfig);
        }
        this.mStartConfig = startConfig;
        if (mSdkConfig.isPermissionCheck()) {
            if (!checkPermission(context)) {
                JSONObject res = new JSONObject();
                try {
                    res.put("action", "onUserPermission");
                    res.put("message", "Need permissions: " + Manifest.permission.READ_EXTERNAL_STORAGE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                startConfig.getListener().onMessage(400, res.toString());
                return false;
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString("pkgName", "qcom.android");
        bundle.putString("accessToken", startConfig.getuToken());
        bundle.putString("secretKey", startConfig.getuKey());
        bundle.putInt("hangUpTime", startConfig.getKeepingTime());
        bundle.putString("sharedToken", startConfig.getSharedToken());
        bundle.putString("userPhoneId", startConfig.getUserPhoneId());
        bundle.putString("userId", TextUtils.isEmpty(startConfig.getUserId()) ? SpConst.sRandomUserId : startConfig.getUserId());
        bundle.putString("config", startConfig.getGameConfig());
        bundle.putInt("vencType", mSdkConfig.getEncoderType());
        bundle.putInt("position", startConfig.getDevicePosition());
        bundle.putBoolean("useQueue", startConfig.isQueue());
        bundle.putBoolean("fastLaunch", true);
        bundle.putInt("idleTime", startConfig.getIdleTime());
        // Orientation 0 is left out of the Bundle here, whereas start always sends it.
        if (startConfig.getOrientation() != 0) {
            bundle.putInt("orientation", startConfig.getOrientation());
        }

        if (!TextUtils.isEmpty(startConfig.getScreenShotUrl())) {
            bundle.putString("screenshot_callback_url", startConfig.getScreenShotUrl());
        }
        return LaunchHelper.startCloudPhone(context, startConfig, bundle, SCREENSHOT_DIR, "share");
    }

    /**
     * Always returns true. The outcome arrives later on the listener, and invalid-token errors are
     * also reported to the init listener.
     */
    @Override
    public boolean requestShareDeviceApi(CloudShareApiType type, Bundle bundle, ICloudSdkListener listener) {
        CloudAppClient.invokeCloudShareApi(type, bundle, new IRequestListener() {
            @Override
            public void onSuccess(String response) {
                if (listener != null) {
                    listener.onMessage(200, response);
                }
            }

            @Override
            public void onError(String message) {
                Log.i(TAG, "requestShareDeviceApi onError " + message);
                makeApiInvalidTokenCallback(message);
                if (listener != null) {
                    listener.onMessage(400, message);
                }
            }
        });
        return true;
    }

    /**
     * Dispatches on the rights type. Only RIGHTS_GRANT and RIGHTS_ROOM_REFRESH report back through
     * the listener; the other types return true with no callback here. It returns false only when
     * reading the bundle or calling the client throws, e.g. a null bundle for a type that reads
     * it.
     */
    @Override
    public boolean requestTphdApi(CloudTphdRightsApiType type, Bundle bundle, ICloudSdkListener listener) {
        try {
            if (type == CloudTphdRightsApiType.RIGHTS_ADD) {
                String permission = bundle.getString("permissions");
                String[] tokenArr = bundle.getStringArray("token_array");
                CloudAppClient.rightsAdd(permission, tokenArr);
            } else if (type == CloudTphdRightsApiType.RIGHTS_APPLY) {
                String token = bundle.getString("accessToken");
                String permission = bundle.getString("permissions");
                // The link's owner value (o=) is passed to the client as the room id.
                String roomId = bundle.getString("owner");
                CloudAppClient.rightsApply(permission, token, roomId);
            } else if (type == CloudTphdRightsApiType.RIGHTS_AUDIT) {
                String permission = bundle.getString("permissions");
                String token = bundle.getString("accessToken");
                int auditStatus = bundle.getInt("audit_status");
                String roomId = bundle.getString("owner");
                CloudAppClient.rightsAudit(permission, token, auditStatus, roomId);
            } else if (type == CloudTphdRightsApiType.RIGHTS_GRANT) {
                CloudAppClient.roomRightGrant(bundle, new IRequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        if (listener != null) {
                            listener.onMessage(200, response);
                        }
                    }

                    @Override
                    public void onError(String message) {
                        if (listener != null) {
                            listener.onMessage(400, message);
                        }
                    }
                });
            } else if (type == CloudTphdRightsApiType.RIGHTS_CANCEL) {
                String permission = bundle.getString("permissions");
                String token = bundle.getString("accessToken");
                CloudAppClient.rightsCancel(permission, token);
            } else if (type == CloudTphdRightsApiType.RIGHTS_ROOM_CLOSE) {
                CloudAppClient.roomClose();
            } else if (type == CloudTphdRightsApiType.RIGHTS_VISITOR_EXIT) {
                String[] tokenArr = bundle.getStringArray("token_array");
                CloudAppClient.visitorExit(tokenArr);
            } else if (type == CloudTphdRightsApiType.RIGHTS_ROOM_REFRESH) {
                String userId = bundle.getString("userId");
                CloudAppClient.roomRightRefresh(userId, new IRequestListener() {
                    @Override
                    public void onSuccess(String response) {
                        if (listener != null) {
                            listener.onMessage(200, response);
                        }
                    }

                    @Override
                    public void onError(String message) {
                        if (listener != null) {
                            listener.onMessage(400, message);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Overwrites userPhoneId in the caller's Bundle with a new random UUID on each call, then
     * uploads the client logs. Always returns true, with the result delivered on the listener.
     */
    @Override
    public boolean requestUploadSdkLogs(Bundle bundle, ICloudSdkListener listener) {
        bundle.putString("userPhoneId", UUID.randomUUID().toString());
        CloudAppClient.uploadClientLogs(bundle, new IRequestListener() {
            @Override
            public void onSuccess(String response) {
                if (listener != null) {
                    listener.onMessage(200, response);
                }
            }

            @Override
            public void onError(String message) {
                if (listener != null) {
                    listener.onMessage(400, message);
                }
            }
        });
        return true;
    }

    /**
     * When ErrMessage recognises the error text, notifies the init listener with an
     * onFailureConnect message carrying the invalid-token code and returns true. The init listener
     * gets code 200 even for this failure, and the caller's own listener still gets its 400
     * separately.
     */
    private boolean makeApiInvalidTokenCallback(String namingLogs) {
        if (ErrMessage.checkInvalidToken(namingLogs)) {
            String callback = Utils.makeCallbackMessage("onFailureConnect", CloudAppConst.CLOUD_APP_RET_CODE_INVALID_TOKEN, "", null);
            if (mSdkConfig != null && mSdkConfig.getSdkInitListener() != null) {
                mSdkConfig.getSdkInitListener().onMessage(200, callback);
            }
            return true;
        }
        return false;
    }

    /**
     * Runs on the main looper. For the reset code it drops a pending manual screenshot listener
     * that got no result within 30 seconds, leaving mCurScreenShotUserPhoneId as it is. Returns
     * false in every case.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_SCREENSHOT_REFRESH_RESET) {
            if (mScreenshotManualListener != null) {
                mScreenshotManualListener = null;
                Log.d(TAG, "screenshot refresh manual reset");
            }
            return false;
        }
        return false;
    }
}
