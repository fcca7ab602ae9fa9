package com.sq.sdk.zennorio;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.zallevan.client.api.CloudShareApiType;
import com.zallevan.client.api.FileMimeType;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Entry point of the cloud phone SDK. getDeviceId returns null until init has run, so init comes
 * before the other calls and fini ends the session.
 */
public interface ICloudSdkApi {

    /**
     * Levels accepted by tuneQuality. Reordering the constants changes their ordinal() values, so
     * keep this order if a level is ever stored or sent by ordinal.
     */
    enum QualityLevel {
        AUTO,
        SPEED,
        NORMAL,
        HIGH
    }


    /**
     * name() yields the strings URL, SDK and TEMP, so renaming a constant changes any value built
     * from its name.
     */
    enum ScreenshotChannel {
        URL, SDK, TEMP
    }

    /**
     * Return the device id.
     *
     * @return The device id if initialized, null otherwise.
     */
    String getDeviceId();

    /**
     * fini the sdk.Return true means success.
     *
     * @return true if the sdk finished success, false otherwise.
     */
    boolean fini();

    /**
     * Initialize the sdk.
     *
     * @param context   The app context.
     * @param sdkConfig The sdk config for init.
     * @return The initialized result.
     */
    boolean init(Context context, SdkConfig sdkConfig);

    /**
     * join the live room.<p>
     *
     * @param roomId   The room id of the live room.
     * @param listener The listener to notify the result.
     */
    void joinLiveRoom(String roomId, IImJoinGroupListener listener);

    /**
     * login with user id and signature so that you can join other live rooms and send custom im msg.
     *
     * @param userId            The user id of the login.
     * @param userSig           The user signature of the login.
     * @param imCallbackListener The listener to notify the result.
     */
    void loginWithIM(Context context, String userId, String userSig, IImLoginListener imCallbackListener);

    /**
     * update im user's nick, avatar, user type, im status
     */
    void updateIMUserInfo(String nickname, String avatar, String v2Account,
                          int userType, int imStatus, long iAppid);

    /**
     * update user token and signature so that you can access the zennorio.
     *
     * @param accessToken The access token of the user.
     * @param secretKey   The secret key of the user for the signature.
     */
    void updateTokenAndSecret(String accessToken, String secretKey);

    /**
     * Set the device list for the start.
     *
     * @param deviceList The user devices list.
     */
    void setDeviceList(List<String> deviceList);

    /**
     * Start the cloud game with config.
     *
     * @param context The context from caller.
     * @param config  The start config to start.
     * @return true if start task success.
     */
    boolean start(Context context, StartConfig config);

    /**
     * join cloud game.<p>
     *
     * @param context The current activity context.
     * @param url     The url to join a cloud game.
     * @param config  The start config.
     */
    void joinZennoRio(Context context, String url, StartConfig config);

    /**
     * open a shared device.
     *
     * @param context The current activity context.
     * @param config  The start config.
     */
    boolean openSharedDevice(Context context, StartConfig config);


    /**
     * Using scan to join cloud game.
     */
    void startScanQRCode(Activity activity, int requestCode);

    /**
     * Upload apps to [CloudPhone].
     *
     * @param filePath       The file to upload.
     * @param moreParamsDict Additional request params.
     */
    void requestUploadApps(String filePath, Map<String, String> moreParamsDict);

    /**
     * Request the device list.
     *
     * @param params   The request params.
     * @param listener The callback listener.
     */
    void requestDeviceList(Bundle params, ICloudSdkListener listener);

    /**
     * Instructed to renewal [CloudPhone].
     *
     * @param params   The request params.
     * @param listener The callback listener.
     */
    void requestDeviceRenewal(Bundle params, ICloudSdkListener listener);

    /**
     * Instructed to distribute the device as agent.
     */
    void requestDeviceDistribute(Bundle params, ICloudSdkListener listener);

    /**
     * Instructed to share the [CloudPhone].
     *
     * @param api      One of [CloudShareApiType]
     * @param params   The request params.
     * @param listener The callback listener.
     * @return true if success, fasle otherwise.
     */
    boolean requestShareDeviceApi(CloudShareApiType api, Bundle params, ICloudSdkListener listener);

    /**
     * Request a third-party rights api.
     *
     * @param api      One of [CloudTphdRightsApiType]
     * @param params   The request params.
     * @param listener The callback listener.
     * @return true if success, fasle otherwise.
     */
    boolean requestTphdApi(CloudTphdRightsApiType api, Bundle params, ICloudSdkListener listener);

    /**
     * Upload the sdk logs.
     */
    boolean requestUploadSdkLogs(Bundle params, ICloudSdkListener listener);

    /**
     * send string message to cloudPhone
     *
     * @param msg The msg string to cloudPhone
     */
    void sendMsgToCloud(String msg);

    /**
     * Set the quality level to request.
     *
     * @param level One of {@link QualityLevel}
     * @return true if set success, false otherwise.
     */
    boolean tuneQuality(QualityLevel level);

    /**
     * reboot cloud phone
     */
    void reboot(Bundle bundle);

    /**
     * send upload request
     */
    void uploadFileToCloudPhone(String path, String customInfo, FileMimeType fileMimeType);

    /**
     * stop upload request
     */
    void cancelUploadFile(String taskId);

    /**
     * Request the screenshot result.
     */
    void notifyScreenshot(Bundle params, ICloudSdkListener listener);

    /**
     * Polling get screenshot request automatically.
     */
    void pollingGetScreenshot(Bundle params, ICloudSdkListener listener);

    /**
     * Get the Uploading tasks.
     */
    Set<String> getUploadingFiles();

    /**
     * To check if has the join pamars with [deviceName] [userToken]
     */
    boolean verifyJoinLinkParams(String params);

    /**
     * Bundle keys shared between callers and the SDK. Interface fields are implicitly public
     * static final, so these compile-time constants are inlined into callers, and changing a value
     * needs callers rebuilt. Each string must match exactly what the reading side looks up.
     */
    String SQ_BUNDLE_KEY_PKG = "pkgName";
    String SQ_BUNDLE_KEY_SECRET = "secretKey";
    String SQ_BUNDLE_KEY_TOKEN = "accessToken";
    String SQ_BUNDLE_KEY_USERID = "userId";
    /**
     * deviceId and userPhoneId are separate keys, so filling one does not satisfy a lookup of the
     * other.
     */
    String SQ_BUNDLE_KEY_DEVICE_ID = "deviceId";
    String SQ_BUNDLE_KEY_SESSION_ID = "sessionId";
    String SQ_BUNDLE_KEY_USER_PHONE_ID = "userPhoneId";
    String SQ_BUNDLE_KEY_PERMISSIONS = "permissions";
    /**
     * Unlike the camelCase keys around them, these four use snake_case; keep the spelling as is,
     * since a lookup under another spelling finds nothing.
     */
    String SQ_BUNDLE_KEY_AUDIT_STATUS = "audit_status";
    String SQ_BUNDLE_KEY_TOKEN_ARRAYS = "token_array";
    String SQ_BUNDLE_KEY_SCREENSHOT_URL = "screenshot_callback_url";
    String SQ_BUNDLE_KEY_SCREENSHOT_CHANNEL = "screenshotChannel";
    String SQ_BUNDLE_KEY_SCREENSHOT_INTERVAL = "screenshotInterval";
    String SQ_BUNDLE_KEY_SCREENSHOT_RESOLUTION = "screenshot_resolution";
    String SQ_BUNDLE_KEY_OWNER = "owner";
    String SQ_BUNDLE_KEY_COMPRESS = "compress";
}
