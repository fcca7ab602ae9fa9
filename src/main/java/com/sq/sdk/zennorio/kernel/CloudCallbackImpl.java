/*
 * Receives the cloud app client's connection and session callbacks and turns the ones it handles
 * into JSON messages for the SDK's listeners. Most handled events log and then call
 * makeCallbackMessage, which builds an object with action, status and an optional message. It
 * passes that object with code 200 to the session listener set through setStartConfig or, when
 * none is set, to the init listener given at construction. Failure, termination, a delivered
 * screenshot and a failed reboot also reset CloudPlayerActivity, and failure and termination stop
 * the client first. Screenshot results go to CloudSdk instead, which replies through the same
 * listener preference.
 */
package com.sq.sdk.zennorio.kernel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.CloudAppClient;
import com.sq.sdk.zennorio.CloudSdk;
import com.sq.sdk.zennorio.ICloudSdkListener;
import com.sq.sdk.zennorio.ISdkInitListener;
import com.sq.sdk.zennorio.Log;
import com.sq.sdk.zennorio.StartConfig;
import com.sq.sdk.zennorio.ui.CloudPlayerActivity;

import org.json.JSONObject;

/**
 * 连接回调，部分回调无用
 */
public class CloudCallbackImpl implements CloudAppClient.Callback {
    private static final String TAG = "SQCloudCallback";
    /**
     * Cast to Activity in onOrientationChange, so orientation callbacks need an Activity here.
     */
    private Context mContext;
    /**
     * Session listener; whenever it is non-null it is used in place of mSdkInitListener.
     */
    private ICloudSdkListener mCloudSdkListener;
    /**
     * Also serves onSuccess as the sign that a launch was configured; while it is null no launch
     * message is sent.
     */
    private StartConfig mStartConfig;
    private ISdkInitListener mSdkInitListener;

    public CloudCallbackImpl(Context context, ISdkInitListener listener) {
        this.mContext = context;
        mSdkInitListener = listener;
    }
    /**
     * A null config leaves the current session listener in place, so messages keep going to
     * whichever listener was set before.
     */
    public void setStartConfig(StartConfig config) {
        mStartConfig = config;
        if (mStartConfig != null) {
            setCloudSdkListener(config.getListener());
        }
    }

    public void setCloudSdkListener(ICloudSdkListener listener) {
        mCloudSdkListener = listener;
    }

    /**
     * The message key is left out when message is null, but an empty string is kept. Any JSON or
     * listener exception is printed and swallowed, so a failing listener never breaks the client
     * callback that called this. E.g. onFailure(3, "x") sends
     * {"action":"onFailureConnect","status":3,"message":"x"} with outer code 200, whatever the
     * status.
     */
    private void makeCallbackMessage(String action, int status, Object message) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("action", action);
            jsonObject.putOpt("status", status);
            if (message != null)
                jsonObject.putOpt("message", message);
            Log.i(TAG, "makeCallbackMessage " + jsonObject.toString());
            if (mCloudSdkListener != null) mCloudSdkListener.onMessage(200, jsonObject.toString());
            else if (mSdkInitListener != null)
                mSdkInitListener.onMessage(200, jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess() {
        // Nothing is reported unless setStartConfig was given a config, so a launch without one
        // stays silent to the listeners.
        Log.d(TAG, "====onSuccess device====" + CloudAppClient.getDeviceId());
        // 启动成功回调
        if (mStartConfig != null) {
            makeCallbackMessage("onLaunchSuccess", 0, "start success");
        }
    }

    //连接终止
    @Override
    public void onTerminated() {
        Log.d(TAG, "onTerminated");
        // The client is stopped before listeners hear of the termination, and the player activity
        // is reset only after they have.
        CloudAppClient.stop();
        makeCallbackMessage("onTerminal", 0, "");
        CloudPlayerActivity.reset();
    }

    //启动失败回调
    @Override
    public void onFailure(int code, String message) {
        Log.d(TAG, "onFailure code = " + code + ", message = " + message);
        CloudAppClient.stop();
        makeCallbackMessage("onFailureConnect", code, message);
        CloudPlayerActivity.reset();
    }

    /**
     * 菜单回调
     */
    @Override
    public void onMenuOnClick(Activity activity, int code) {
        Log.d(TAG, String.format("menu code is %s  ", code));
    }

    //横竖屏常量见ActivityInfo
    @Override
    public void onOrientationChange(int orientation) {
        // The value goes straight to setRequestedOrientation; if mContext is not an Activity the
        // cast throws.
        Log.d(TAG, String.format(" onOrientationChange  orientation = %s ", orientation));
        ((Activity) mContext).setRequestedOrientation(orientation);
    }

    @Override
    public void onUserIdle() {
        Log.i(TAG, "onUserIdle ");
    }

    //截屏成功，保存到本地的路径
    @Override
    public void onScreenshotUpdate(String key, String imagePath) {
        Log.d(TAG, "onScreenshotUpdate  " + key + ", path = " + imagePath);
        // Key and path must both be non-empty; otherwise the update is only logged and the player
        // is not reset.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(imagePath)) {
            ((CloudSdk) CloudSdk.getInstance()).notifyToUpLayerScreenshotUpdate(key, imagePath, new ICloudSdkListener() {
                // Forwards CloudSdk's reply to the session listener or, failing that, the init
                // listener, and always returns false.
                @Override
                public boolean onMessage(int code, String extra) {
                    if (mCloudSdkListener != null) mCloudSdkListener.onMessage(code, extra);
                    else if (mSdkInitListener != null)
                        mSdkInitListener.onMessage(code, extra);
                    return false;
                }
            });
            CloudPlayerActivity.reset();
        }
    }

    @Override
    public void onAcquireCtrl(String info) {

    }

    @Override
    public void onProfileReceived(String profile) {

    }

    /**
     * 截屏失败
     */
    @Override
    public void onScreenshotFailed(String message) {
        Log.d(TAG, "onScreenshot auth failed  " +  message);
        // Delegates so that both kinds of screenshot failure reach CloudSdk through the same
        // notifyScreenshotConnectFailed call.
        onScreenshotAuthFailed(message);
    }

    /**
     * 截屏鉴权失败
     */
    @Override
    public void onScreenshotAuthFailed(String message) {
        // 截屏鉴权失败
        Log.d(TAG, "onScreenshot auth failed  " +  message);
        ((CloudSdk) CloudSdk.getInstance()).notifyScreenshotConnectFailed(message);
    }

    /**
     * 重试
     */
    @Override
    public void onRetry(int errCode) {
        // 重试回调
        Log.d(TAG, "onRetry errCode  " +  errCode);
    }

    @Override
    public void onPayment(Activity activity, String info) {

    }

    @Override
    public void onApkInstalled(String packageName) {

    }

    @Override
    public void onHttpResponse(String info) {
    }

    @Override
    public void onApkInstallFailed(String packageName, String erroMsg) {
        //apk安装失败，提供错误信息
    }

    //云机主动退出
    @Override
    public void onUserExit() {

    }

    @Override
    public void onExpiredTick(Activity activity, long time) {

    }

    @Override
    public void onRoomInfoUpdate(String roomInfo) {

    }

    @Override
    public void onSlotsInfo(String slotsInfo) {

    }

    @Override
    public void onExitConfirm() {

    }

    @Override
    public void onPermissionRequest(String permission) {

    }

    @Override
    public void onPermissionResult(String result) {

    }

    @Override
    public void onRestoreFilesDownloadFailure(Bundle bundle, String info, String error) {

    }

    @Override
    public void onRestoreFilesDownloadComplete(String info) {

    }

    @Override
    public void onRebootSuccess() {
        Log.i(TAG, "onRebootSuccess  ");
    }

    @Override
    public void onRebootFailed(String reason) {
        Log.i(TAG, "onRebootFailed " + reason);
        // A failed reboot resets the player activity; a successful one only logs.
        CloudPlayerActivity.reset();
    }

    //云机回调的其它消息
    @Override
    public void onExtMessageReceived(Activity activity, String message) {
        Log.i(TAG, "onExtMessageReceived message " + message);
        // The message must be JSON object text; it is nested as an object under the message key.
        // Text that does not parse is printed and nothing is sent.
        try {
            // 增加回调
            makeCallbackMessage("onCloud2AppMessage", 0, new JSONObject(message));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

}
