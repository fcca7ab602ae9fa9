/*
 * Prepares each cloud-player session and relays the player's events to one registered
 * CloudAppClient.Callback. setupLaunch runs first for each session: it clears the per-session
 * flags through recycle, builds a Base64 options payload and caches it as the native auth entries.
 * Most player events either reach the callback directly through the notify methods or are posted
 * as numbered messages to a main-looper Handler driven by PlayerMessageHandler. The shared state
 * is the static callback and three atomic flags. Together they allow at most one failure or exit
 * callback and one terminated callback until recycle runs again. Control commands are forwarded to
 * AcsPlayerService, PlayerFeature, ScreenshotHub and ExtendHandler.
 */
package com.zallevan.client.player;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.zallevan.client.api.CloudAppBizType;
import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.CloudAppConst;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.request.RequestFactory;
import com.zallevan.client.trace.AcsTracer;
import com.zallevan.client.trace.ProfileTracer;
import com.zallevan.client.utils.SpUtils;
import com.zallevan.client.utils.Utils;
import com.zallevan.client.utils.upload.UploadManager;
import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.PlayerConfig;
import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.media.MediaCleaner;
import com.cylara.utils.AppInitializer;
import com.cylara.utils.AsyncExecutor;
import com.cylara.utils.Log2;
import com.sq.sdk.zennorio.R;
import ixdevia.ixdevia.control.SdkHelper;
import ixdevia.ixdevia.control.extend.ExtendHandler;
import ixdevia.launcher.PlayerLauncher;
import cloudplay.sdk.core.cache.PlayerLicenseCache;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayerEventHub {
  private static final String TAG = "CloudAppClientInternal";
  /**
   * Set as "WxH" by parseResolution and added to every profile parsed afterwards; it keeps its
   * last value across sessions because recycle does not clear it.
   */
  private static String resolution;
  /**
   * Device models on which setupLaunch sets the vdec optimize option to 0.
   */
  private static final List<String> specialModels = new ArrayList<String>() { {
    add("YAL-AL10");
  } };
  /**
   * The single listener; most notify methods return silently while it is null, so events arriving
   * before setCallback are dropped.
   */
  private static CloudAppClient.Callback callback;
  /**
   * Makes AcsTracer.endTrace run once per session, even when no callback is set; recycle clears
   * it.
   */
  private static volatile AtomicBoolean failureReported = new AtomicBoolean(false);
  /**
   * Set once onFailure or onUserExit has been delivered; it blocks later failures and is also a
   * precondition for notifyTerminated.
   */
  private static volatile AtomicBoolean callbackInvoked = new AtomicBoolean(false);
  /**
   * Makes onTerminated fire at most once per session.
   */
  private static volatile AtomicBoolean terminalCallbackInvoked = new AtomicBoolean(false);
  /**
   * When false, applyRights asks for control instead of sending the application.
   */
  private static volatile AtomicBoolean retryEnabled = new AtomicBoolean(true);
  /**
   * Static fields initialize in textual order, so this field must stay declared before uiHandler;
   * otherwise uiHandler would be built with a null callback.
   */
  private static final Handler.Callback handlerCallback = new PlayerMessageHandler();

  /**
   * Adds memberId from the current request and clientGroupCode from the bundle; putOpt skips any
   * null value, so absent fields are omitted rather than written as null.
   */
  private static void fillCommonFields(Bundle bundle, JSONObject outerJsonData) {
    try {
      outerJsonData.putOpt("memberId", RequestFactory.getRequest().getMemId());
      outerJsonData.putOpt("clientGroupCode", bundle.getString("clientGroupCode"));
    } catch (Throwable throwable) {
      // rethrowUnchecked throws on its own and never returns; the throw keyword only satisfies
      // flow analysis. The JSONException ends up in the caller's catch(Exception).
      throw PlayerEventHub.rethrowUnchecked(throwable);
    }
  }

  /**
   * Mutates params in place: it adds bizType and possibly originalAccessToken, which later readers
   * of the same bundle will see.
   */
  public static void setupLaunch(Bundle params, CloudAppBizType playType) {
    // Clears the previous session's flags first; otherwise a leftover callbackInvoked would
    // suppress this session's failure callback.
    recycle();
    SdkHelper.setSdkVersion(CloudAppClient.version());
    // player type
    Serializable playerType = params.getSerializable("player_type");
    if (playerType != null && playerType instanceof PlayerType) {
      Log2.info(TAG, " playerType is " + playerType);
      RequestFactory.requestFor((PlayerType)playerType);
    }
    if (specialModels.contains(Build.MODEL)) {
      Log2.info(TAG, String.format("special device is %s , disable vdecOptimize", Build.MODEL));
      AcsConfigEx.setVdecOptimize(0);
    }
    if (Utils.isUseAuthToken(params)) {
      final String authTokenKey = "accessToken";
      String authOriginalToken = params.getString(authTokenKey);
      // Keeps a copy of the incoming token under a second key.
      params.putString("originalAccessToken", authOriginalToken);
    }
    final String bizType = "bizType";
    // start passes null, so a plain start always runs as NORMAL.
    CloudAppBizType cloudAppBizType = playType == null ? CloudAppBizType.NORMAL : playType;
    params.putInt(bizType, cloudAppBizType.getValue());
    // This default aspect is replaced by 1 further down when the extras set app_keepalive to true.
    PlayerConfig.setFrameAspect(Utils.getAspect());
    PlayerConfig.setDefaultProfileGroup(3);
    // pass extras to player
    final String appExtras = params.getString("app_extras", "");
    // If the extras are not valid JSON, the exception is caught and options keeps the raw extras
    // string unchanged.
    String options = appExtras;
    if (!TextUtils.isEmpty(appExtras)) {
      try {
        JSONObject createParamsData = new JSONObject(appExtras);
        fillCommonFields(params, createParamsData);
        options = createParamsData.toString();
        if (createParamsData.optBoolean("app_keepalive", false)) {
          PlayerConfig.setFrameAspect(1);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      // With no extras, the payload becomes memberId, clientGroupCode and auth set to "cloudapp".
      JSONObject data = new JSONObject();
      try {
        fillCommonFields(params, data);
        data.putOpt("auth", "cloudapp");
      } catch (Exception e) {
        e.printStackTrace();
      }
      options = data.toString();
    }
    // NO_WRAP yields a single line with no newlines; getBytes uses the platform default charset,
    // which is UTF-8 on Android.
    final String optionsData = Base64.encodeToString(options.getBytes(), Base64.NO_WRAP);
    // Bundle.getString falls back to "cloudphone" only when the key is missing or maps to null; an
    // empty value instead makes cacheAuth clear both entries.
    final String cloudType = params.getString("cloud_type", "cloudphone");
    Log2.info(TAG, "setInnerConfig options is " + optionsData + ", cloudType " + cloudType);
    cacheAuth(cloudType, optionsData);
    deleteProfileDirectory();
    AcsPlayerService.getInstance().setStopped(false);
  }

  /**
   * A null or empty cloudType clears both native entries and ignores optionsData; otherwise both
   * are set together.
   */
  public static void cacheAuth(String cloudType, String optionsData) {
    if (TextUtils.isEmpty(cloudType)) {
      AcsConfig.nativeCacheSet("_auth_feature", null);
      AcsConfig.nativeCacheSet("_auth_args", null);
    } else {
      AcsConfig.nativeCacheSet("_auth_feature", cloudType);
      AcsConfig.nativeCacheSet("_auth_args", optionsData);
    }
  }

  /**
   * Removes profile.json only when that path is a directory; a regular file is left as it is.
   */
  private static void deleteProfileDirectory() {
    String p = AcsConfig.getRootPath() + File.separator + "profile.json";
    File f = new File(p);
    boolean isDir = f.isDirectory();
    Log2.info(TAG, " profile is dir = " + isDir);
    if (f.exists() && isDir) {
      // File.delete fails on a non-empty directory, so the logged result can be false and the
      // directory stays.
      Log2.errorf(TAG, " file isDirectory  %s , delete profile  is %s ", f.isDirectory(), f.delete());
    }
  }

  /**
   * A null bundle is ignored; otherwise pkgName and config are overwritten.
   */
  public static void putDefaults(Bundle bundle) {
    if (bundle == null) {
      return;
    }
    bundle.putString("pkgName", "android");
    bundle.putString("config", "");
  }

  public static void start(Bundle bundle) {
    setupLaunch(bundle, null);
  }

  /**
   * "action" selects the route and "message" carries a nested payload string. With no callback
   * registered, nothing is handled at all, not even extraMessage or the upload sync.
   */
  static void handleMessage(Activity activity, String data) {
    CloudAppClient.Callback callback = getCallback();
    if (callback == null) {
      return;
    }
    try {
      JSONObject jsonObject = new JSONObject(data);
      final String action = jsonObject.optString("message");
      switch (jsonObject.optString("action")) {
        case "platformMessage":
          try {
            // The nested payload is itself JSON with code, message and pkg; codes are compared as
            // strings, and any other code is ignored.
            JSONObject platformMessage = new JSONObject(action);
            String code = platformMessage.optString("code");
            String message = platformMessage.optString("message");
            String packageName = platformMessage.optString("pkg");
            if (String.valueOf(60120001).equals(code)) {
              callback.onApkInstalled(packageName);
            }
            if (String.valueOf(60120002).equals(code)) {
              // An install failure is reported to UploadManager before the callback.
              UploadManager.sendInstallFailed(packageName, action);
              callback.onApkInstallFailed(packageName, message);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          break;
        case "cpPayment":
          // Payment, maintenance and reboot_progress get the whole raw data string, while the
          // default branch passes only the nested message.
          callback.onPayment(activity, data);
          break;
        case "extraMessage":
          AcsPlayerService.getInstance().onJsonData(jsonObject);
          break;
        case "maintenance":
        case "reboot_progress":
          callback.onExtMessageReceived(activity, data);
          break;
        default:
          // A nested message that is not JSON throws here; the outer catch prints it and the
          // message is dropped.
          JSONObject actionObj = new JSONObject(action);
          final String actionValue = actionObj.optString("action");
          // getLocalUploadList is answered internally using the request's userPhoneId and never
          // reaches the callback.
          if ("getLocalUploadList".equals(actionValue)) {
            UploadManager.syncLauncherUploadList(
                RequestFactory.getRequest().getBundle().getString("userPhoneId"),
                actionObj.optString("data"));
          } else {
            callback.onExtMessageReceived(activity, action);
          }
          break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  static void notifyRoomInfoUpdate(String msg) {
    CloudAppClient.Callback callback = getCallback();
    if (callback == null) {
      return;
    }
    callback.onRoomInfoUpdate(msg);
  }

  static void notifySlotsInfo(String msg) {
    CloudAppClient.Callback callback = getCallback();
    if (callback == null) {
      return;
    }
    callback.onSlotsInfo(msg);
  }

  // the message is "boxId,image"; updates of a rebooting device are dropped
  static void notifyScreenshotUpdate(String msg) {
    if (callback == null) {
      return;
    }
    if (TextUtils.isEmpty(msg)) {
      return;
    }
    // Example: "box1,abc" gives boxId "box1" and image "abc". Only the text between the first and
    // second comma is passed on, and input with no comma is dropped.
    String[] res = msg.split(",");
    if (res != null && res.length >= 2) {
      String boxId = res[0];
      if (RebootHelper.getInstance().isDeviceRebooting(boxId)) {
        return;
      }
      callback.onScreenshotUpdate(res[0], res[1]);
    }
  }

  static void notifyScreenshotFailed(String msg) {
    if (callback == null) {
      return;
    }
    if (TextUtils.isEmpty(msg)) {
      return;
    }
    callback.onScreenshotFailed(msg);
  }

  public static void notifyProfile(String profileData) {
    JSONObject json = parseProfile(profileData);
    // The tracer receives the parsed JSON even when it is null, which happens for empty input;
    // only the callback is skipped then.
    ProfileTracer.getInstance().uploadProfile(json);
    if (json == null) {
      return;
    }
    CloudAppClient.Callback callback = PlayerEventHub.getCallback();
    if (callback != null) {
      callback.onProfileReceived(json.toString());
    }
  }

  static void notifyRetry(int state) {
    CloudAppClient.Callback callback = getCallback();
    if (callback == null) {
      return;
    }
    callback.onRetry(state);
  }

  static void notifyScreenshotAuthFailed(String msg) {
    CloudAppClient.Callback callback = getCallback();
    if (callback == null) {
      return;
    }
    callback.onScreenshotAuthFailed(msg);
  }

  static void notifyAcquireCtrl(String msg) {
    CloudAppClient.Callback callback = getCallback();
    if (callback == null) {
      return;
    }
    callback.onAcquireCtrl(msg);
  }

  static void notifyHttpResponse(String msg) {
    CloudAppClient.Callback callback = getCallback();
    if (callback == null) {
      return;
    }
    callback.onHttpResponse(msg);
  }

  static void notifySuccess() {
    // Recycles before onSuccess, even with no callback, so a failure after a successful start can
    // be reported again.
    recycle();
    Log2.info(TAG, "======= doCallbackSuccess begin======");
    if (callback == null) {
      return;
    }
    callback.onSuccess();
    Log2.info(TAG, "======= doCallbackSuccess end======");
  }

  static void notifyOrientationChange(int value) {
    CloudAppClient.Callback callback = getCallback();
    if (callback == null) {
      return;
    }
    callback.onOrientationChange(value);
  }

  static void notifyUserIdle() {
    CloudAppClient.Callback callback = getCallback();
    if (callback == null) {
      return;
    }
    callback.onUserIdle();
  }

  static void notifyRebootFailed(String msg) {
    CloudAppClient.Callback callback = getCallback();
    if (callback == null) {
      return;
    }
    callback.onRebootFailed(msg);
  }

  static void notifyRebootSuccess(String msg) {
    CloudAppClient.Callback callback = getCallback();
    if (callback == null) {
      return;
    }
    // The message text is not passed to the callback.
    callback.onRebootSuccess();
  }

  static void notifyExitConfirm() {
    CloudAppClient.Callback callback = getCallback();
    if (callback == null) {
      return;
    }
    callback.onExitConfirm();
  }

  static void notifyPermissionResult(String msg) {
    CloudAppClient.Callback callback = getCallback();
    if (callback == null) {
      return;
    }
    callback.onPermissionResult(msg);
  }

  /**
   * Bound to the main looper, so handlerCallback processes every posted message on the main
   * thread, whichever thread posted it.
   */
  private static final Handler uiHandler = new Handler(Looper.getMainLooper(), handlerCallback);

  static void sendToUi(Message msg, long delay) {
    // delay is in milliseconds, relative to now.
    uiHandler.sendMessageDelayed(msg, delay);
  }

  static void notifyPermissionRequest(String msg) {
    CloudAppClient.Callback callback = getCallback();
    if (callback == null) {
      return;
    }
    callback.onPermissionRequest(msg);
  }

  static void notifyExpiredTick(Activity activity, long seconds) {
    CloudAppClient.Callback callback = getCallback();
    if (callback == null) {
      return;
    }
    callback.onExpiredTick(activity, seconds);
  }

  /**
   * Process-wide mutable switches; the first three default to true and the rest to false.
   */
  public static final class PlayerFlags {
    public static boolean flagC = true;
    public static boolean flagB = true;
    public static boolean flagA = true;
    public static boolean clientTokenEnabled;
    public static boolean newApiEnabled;
    public static boolean poolAppEnabled;
    public static boolean asyncEnabled;
    public static boolean tokenRenewal;
  }

  /**
   * The player keeps the screen angle in the high byte and the stream orientation (1 portrait,
   * 2 landscape) in the low byte; callers get the stream orientation. -1 (none yet) stays -1.
   */
  public static int toPlayerOrientation(int orientation) {
    // Example: angle 90 in the high byte with landscape gives (90 << 8) | 2 = 23042, and 23042 &
    // 0xFF = 2.
    return orientation < 0 ? orientation : orientation & 0xFF;
  }

  public static void roomClose() {
    // kickAllUsers runs on AsyncExecutor with the application context, not on the calling thread.
    AsyncExecutor.getInstance().execute(() -> RequestFactory.getRequest().kickAllUsers(AppInitializer.getContext()));
  }

  public static int convertFlag(int code) {
    // Only 1 maps to 1; every other code, including 2 or a negative value, maps to 0.
    if (code == 1) {
      return 1;
    }
    return 0;
  }

  static void callbackFailure(int errorCode, String msg) {
    // Synchronized on the class, so concurrent failures cannot both pass the callbackInvoked
    // check.
    synchronized (PlayerEventHub.class) {
      if (!failureReported.get()) {
        AcsTracer.getInstance().endTrace(errorCode, msg);
        failureReported.set(true);
      }
      // When no callback is set, the trace has still ended above, so a failure that arrives before
      // setCallback is traced only once.
      if (callback != null && !callbackInvoked.get()) {
        Log2.info(TAG, String.format("=== doCallbackFailure code is %s , message is %s== retrying is %s state is %s", errorCode,msg,RetryHelper.getInstance().isRetrying(), AcsPlayerService.getInstance().isStateOne()));
        String message = msg;
        // The raw code 502401 is reported as the invalid-token constant.
        if (errorCode == 502401) {
          Log2.info(TAG, String.format(" format %s to %s ", errorCode, CloudAppConst.CLOUD_APP_RET_CODE_INVALID_TOKEN));
          errorCode = CloudAppConst.CLOUD_APP_RET_CODE_INVALID_TOKEN;
        }
        // Code 7000 becomes the pause-timeout constant, with a localized message that replaces
        // msg.
        if (7000 == errorCode) {
          Log2.info(TAG, "MSGID_UI_PAUSE_TIMEOUT callbackFailure");
          errorCode = CloudAppConst.CLOUD_APP_RET_CODE_PAUSE_TIMEOUT;
          message = AppInitializer.getContext().getResources().getString(R.string.background_timeout);
        }
        // A user exit goes to onUserExit instead of onFailure, and it marks the session as invoked
        // in the same way.
        if (CloudAppConst.CLOUD_APP_RET_CODE_USER_EXIT == errorCode) {
          callback.onUserExit();
          callbackInvoked.set(true);
          return;
        }
        Log2.info(TAG, "isPlaying state  no handle , code is " + errorCode);
        Log2.info(TAG, "is mCallbackInvoked " + callbackInvoked.get());
        if (callbackInvoked.get()) {
          return;
        }
        Log2.info(TAG, String.format("mCallback.onFailure code is %s message is %s callback is %s", errorCode, message, callback));
        callback.onFailure(errorCode, message);
        callbackInvoked.set(true);
      } else {
        Log2.info(TAG, String.format("=== doCallbackFailure mCallback is %s , mCallbackInvoked is %s", callback, callbackInvoked.get()));
      }
    }
  }

  public static void cancelRights(String first, String... args) {
    AcsPlayerService.getInstance().cancelRights(first, args);
  }

  public static void kickVisitors(String... args) {
    AcsPlayerService.getInstance().kickVisitors(args);
  }

  public static void auditRights(String key, String command, int index, String param) {
    AcsPlayerService.getInstance().auditRights(key, command, index, param);
  }

  public static void applyRights(String key, String command, String param) {
    if (retryEnabled.get()) {
      AcsPlayerService.getInstance().applyRights(key, command, param);
    } else {
      PlayerFeature.getInstance().acquireControl();
    }
  }

  public static void sendKey(int keyCode) {
    AcsInputEx.sendKeyToBoth(keyCode);
  }

  public static void setKeepingTime(final int time, IRequestListener listener) {
    Log2.info(TAG, "=========setKeepingTime============" + time);
    try {
      JSONObject msgObject = new JSONObject();
      msgObject.put("action", "adjustKeepingTime");
      // The player gets 0 when time <= 0 and otherwise always 60; for example, time 300 sends 60.
      // requestHangUp below receives the actual time.
      msgObject.put("keeping_time", time <= 0 ? 0 : 60);
      PlayerFeature.getInstance().sendJsonInfo(msgObject);
    } catch (Exception e) {
      e.printStackTrace();
    }
    PlayerLauncher.getInstance().requestHangUp(time, 0, listener);
  }

  public static void setPaused(boolean isPause) {
    AcsPlayerService.getInstance().pause(isPause);
    // Only a resume asks for an I-frame; pausing sends no request.
    if (!isPause) {
      PlayerFeature.getInstance().requestIframe();
    }
  }

  public static CloudAppClient.Callback getCallback() {
    return callback;
  }

  public static void setCallback(CloudAppClient.Callback callback) {
    PlayerEventHub.callback = callback;
  }

  public static void setIdle(int seconds) {
    Log2.info(TAG, "======== idleTime ========" + seconds);
    AcsTracer.getInstance().setIdleTime(seconds);
    // Multiplying as a long keeps large values from overflowing; for example, 3,000,000 s gives
    // 3,000,000,000 ms, which is clamped to 2,147,483,647. Negative seconds pass through as
    // negative.
    long millis = seconds * 1000L;
    Log2.info(TAG, "======== idleCount ========" + millis);
    PlayerConfig.setInputIdle(millis <= Integer.MAX_VALUE ? (int) millis : Integer.MAX_VALUE);
  }

  public static void stopScreenshot() {
    ScreenshotHub.getInstance().stopAsync();
  }

  /**
   * Clears saved state, finishes the license cache, starts the screenshot hub, blanks the box id,
   * then posts 30001 to the main-thread handler.
   */
  public static void exit() {
    SpUtils.exit();
    PlayerLicenseCache.getInstance().finish();
    ScreenshotHub.getInstance().startAsync();
    PlayerConfig.setBoxId("");
    uiHandler.obtainMessage(30001).sendToTarget();
  }

  static void notifyTerminated() {
    Log2.info(TAG, " ======mTerminalCallbackInvoked====== " + terminalCallbackInvoked.get());
    // Fires only after a failure or exit callback has gone out in this session, and only once
    // until recycle.
    if (callback != null && callbackInvoked.get() && !terminalCallbackInvoked.get()) {
      terminalCallbackInvoked.set(true);
      callback.onTerminated();
    }
  }

  public static void acquireControl() {
    PlayerFeature.getInstance().acquireControl();
  }

  public static void setProfileGroup(int group) {
    // Groups outside 0..3 are ignored; setupLaunch sets 3 as the default group.
    if (group >= 0 && group <= 3) {
      PlayerFeature.getInstance().setProfileGroup(group);
    }
  }

  public static void sendStringArgs(String first, String... args) {
    AcsPlayerService.getInstance().grantRights(first, args);
  }

  public static void sendDeviceJson(JSONObject jsonObject, int limit) {
    ScreenshotHub.getInstance().sendJson(jsonObject, limit);
  }

  public static void renew() {
    AcsPlayerService.getInstance().renewToken();
  }

  public static String getSlotInfo() {
    JSONObject jsonObject = new JSONObject();
    Slot slot = PlayerFeature.getInstance().getSlotInfo();
    try {
      jsonObject.putOpt("uid", slot.userId);
      jsonObject.putOpt("id", slot.id);
      jsonObject.putOpt("admin", slot.admin);
      // enableControl is true only when perm_control is exactly 1.
      jsonObject.putOpt("enableControl", slot.perm_control == 1);
      jsonObject.putOpt("hasAdmin", slot.hasBasePermission());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return jsonObject.toString();
  }

  public static void postInfo(String msg) {
    // obtainMessage and sendToTarget enqueue on uiHandler, so the post methods return before the
    // message is handled.
    uiHandler.obtainMessage(30003, msg).sendToTarget();
  }

  public static void postLong(long msg) {
    // The long is boxed into the message's obj.
    uiHandler.obtainMessage(30004, Long.valueOf(msg)).sendToTarget();
  }

  public static boolean isTerminalInvoked() {
    return terminalCallbackInvoked.get();
  }

  /**
   * A session has ended once its terminal callback went out, or once its player is released
   * (or was never set up): a session closed after playing gets no terminal callback.
   */
  public static boolean isTerminated() {
    return isTerminalInvoked() || AcsPlayerService.getInstance().isStateStableOrIdle();
  }

  public static void postMessage30000() {
    uiHandler.obtainMessage(30000).sendToTarget();
  }

  public static void postMessage30005(String msg) {
    uiHandler.obtainMessage(30005, msg).sendToTarget();
  }

  public static void postMessage30007() {
    uiHandler.obtainMessage(30007).sendToTarget();
  }

  public static void postMessage30009(String msg) {
    uiHandler.obtainMessage(30009, msg).sendToTarget();
  }

  public static void postMessage30012(String msg) {
    uiHandler.obtainMessage(30012, msg).sendToTarget();
  }

  public static void postMessage30013(String msg) {
    uiHandler.obtainMessage(30013, msg).sendToTarget();
  }

  public static void postMessage30014(int value) {
    PlayerEventHub.uiHandler.obtainMessage(30014, Integer.valueOf(value)).sendToTarget();
  }

  public static void postPermissionRequest(String msg) {
    uiHandler.obtainMessage(300060, msg)
        .sendToTarget();
  }

  public static void sendPermissionRequestToUi(String msg) {
    // Two messages are posted to the same handler, 300060 then 300061, and are delivered in that
    // order.
    postPermissionRequest(msg);
    Log2.info(TAG, "callbackPermissionRequestToUi == " + msg);
    uiHandler.obtainMessage(300061, msg).sendToTarget();
  }

  public static void sendPermissionResultToUi(String msg) {
    Log2.info(TAG, "callbackPermissionResult == " + msg);
    uiHandler.obtainMessage(300070, msg).sendToTarget();
  }

  public static void sendHttpResponseToUi(String msg) {
    Log2.info(TAG, "callbackHttpResponse == " + msg);
    uiHandler.obtainMessage(300080, msg).sendToTarget();
  }

  public static void recycle() {
    Log2.info(TAG, "--- recycle ---");
    // Called at the start of setupLaunch and in notifySuccess; it resets the once-per-session
    // guards, the retry state and media.
    failureReported.set(false);
    callbackInvoked.set(false);
    terminalCallbackInvoked.set(false);
    RetryHelper.getInstance().reset();
    MediaCleaner.release();
  }

  public static void notifyError(int reason, String msg) {
    RetryHelper.getInstance().markErrorCode(reason, msg);
    // An RTSA player is terminated with false first, whether or not a retry follows.
    if (PlayerType.PLAYER_RTSA == RequestFactory.getPlayerType()) {
      AcsPlayerService.getInstance().terminate(false);
    }
    // A retryable code with retries remaining returns here, so no failure is posted and the player
    // is not terminated with true.
    if (RetryHelper.getInstance().isRetryErrorCode(RetryHelper.getInstance().getLastErrorCode()) &&
        RetryHelper.getInstance().canRetry()) {
      Log2.info(TAG, " callbackFailure need retry " + reason);
      return;
    }
    // Otherwise the failure is posted as 30002 before terminate(true) runs.
    sendFailureToUi(reason, msg);
    AcsPlayerService.getInstance().terminate(true);
  }

  public static void sendFailureToUi(int errCode, String msg) {
    Log2.info(TAG, " callbackFailureToUi  " + errCode);
    // The error code travels in arg1, arg2 is -1, and the text is in obj.
    PlayerEventHub.uiHandler.obtainMessage(30002, errCode, -1, msg)
        .sendToTarget();
  }

  public static void sendRebootToUi(String boxId) {
    Log2.info(TAG, "callbackRebootToUi == " + boxId);
    uiHandler.obtainMessage(300090, boxId).sendToTarget();
  }

  public static void sendObject(int type, Object data) {
    AcsPlayerService.getInstance().sendObjectOrDefer(type, data);
  }

  public static void sendSdkMessage(String data) {
    ExtendHandler.sendSdkMessage(data);
  }

  public static void startGame(String data) {
    ExtendHandler.startGame(data);
  }

  public static void sendIntArray(int... data) {
    ExtendHandler.sendIntArray(data);
  }

  public static void sendExtraMessage(String type, JSONObject data) {
    try {
      // Wraps the payload as {"type": type, "data": data}; a JSON error is printed and nothing is
      // sent.
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", type);
      jsonObject.put("data", data);
      ExtendHandler.sendExtraMessage(jsonObject);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  static void onRawProfile(Object pro) {
    if (pro == null) {
      return;
    }
    // Null is ignored; otherwise the profile text comes from toString.
    notifyProfile(pro.toString());
  }

  // turns a "key:value,key:value" profile line into json; network rtt values are doubled
  public static JSONObject parseProfile(String profile) {
    if (TextUtils.isEmpty(profile)) {
      return null;
    }
    // Both "wifi" and "4g" become "rtt" anywhere in the text, so whichever such entry comes last
    // overwrites the other.
    profile = profile.replace("wifi", "rtt");
    profile = profile.replace("4g", "rtt");
    String[] array = profile.split(",");
    JSONObject fields = new JSONObject();
    for (String line : array) {
      // Entries without a colon are skipped.
      if (-1 == line.indexOf(":")) {
        continue;
      }
      // Only the text up to a second colon is kept as the value; "key:" splits to one element, so
      // elements[1] throws and the empty catch skips the entry.
      String[] elements = line.split(":");
      try {
        String key = elements[0];
        key = key.replace(" ", "");
        String value = elements[1];
        value = value.replace(" ", "");
        if ("raw".equals(key)) {
          continue;
        }
        if ("fps".equals(key)) {
          // fps keeps the integer part; for example, "59.8" becomes "59".
          int index = value.indexOf(".");
          if (-1 != index) {
            value = value.substring(0, index);
          }
        }
        if ("rtt".equals(key)) {
          // All digits are extracted and doubled in place; for example, "23ms" gives "23", which
          // becomes "46ms". For "12.5ms" the digits "125" do not occur as a substring, so the
          // value stays unchanged. A value with no digits makes parseInt throw, and the value is
          // kept.
          String mStr = value.replaceAll("\\D", "");
          try {
            value = value.replace(mStr, String.valueOf(Integer.parseInt(mStr) * 2));
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        fields.putOpt(key, value);
      } catch (Exception e) {
      }
    }
    if (!TextUtils.isEmpty(resolution)) {
      try {
        fields.putOpt("resolution", resolution);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // Input with no usable entries returns an empty object, not null.
    return fields;
  }

  public static void parseResolution(String msg) {
    try {
      JSONObject jsonObject = new JSONObject(msg);
      JSONObject player = jsonObject.optJSONObject("player");
      // A missing player or profile object throws here; the catch leaves the previous resolution
      // unchanged.
      JSONObject profile = player.optJSONObject("profile");
      String resolution = profile.optString("video");
      String[] split = resolution.split(",");
      // The local variable shadows the field, hence the qualified assignment. Example:
      // "a,1280,720" gives "1280x720"; fewer than three parts throws and is caught.
      PlayerEventHub.resolution = String.format("%sx%s", split[1], split[2]);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  public static Handler.Callback getHandlerCallback() {
    return handlerCallback;
  }

  public static boolean isPlayerPlaying() {
    return AcsPlayerService.getInstance().isPlaying();
  }

  public static boolean isDeviceReady(String boxId) {
    // A device counts as ready only when the screenshot hub is active and also holds the given
    // boxId.
    return ScreenshotHub.getInstance().isActive() &&
        ScreenshotHub.getInstance().containsDevice(boxId);
  }

  public static void sendRawInput(byte[] bytes, int size) {
    AcsInputEx.sendInputEvent(bytes, size);
  }

  public static void sendDeviceMessage(boolean onlyScreenshot, String message) {
    // true is sent as type 1 and false as type 0.
    int type = onlyScreenshot ? 1 : 0;
    ScreenshotHub.getInstance().sendDeviceMessage(type, message);
  }

  public static void dispatchMessage(Activity activity, String data) {
    // With an activity, the message is handled synchronously on the caller's thread; without one,
    // it is posted as 30003 to the main-looper handler.
    if (activity != null) {
      handleMessage(activity, data);
    } else {
      postInfo(data);
    }
  }

  public void dispatch(String data) {
    // Always passes null, so the data is always posted and never handled inline.
    dispatchMessage(null, data);
  }

  public static void dispatchLong(Activity activity, long seconds) {
    // Same split as dispatchMessage, with 30004 used as the posted message.
    if (activity != null) {
      notifyExpiredTick(activity, seconds);
    } else {
      postLong(seconds);
    }
  }

  public void dispatch(long seconds) {
    dispatchLong(null, seconds);
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the throwable is thrown as it is; the
    // RuntimeException return type lets callers write "throw" in front of the call.
    throw (T) thrown;
  }
}
