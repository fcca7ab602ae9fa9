/*
 * Runs one cloud streaming session as a process-wide singleton: it starts a session from a launch
 * bundle, turns the native player's status codes and errors into host messages, and decides what
 * happens after termination. Host-facing output takes one of two routes: while a player screen's
 * handler is set as uiHandler, messages go to it; otherwise many are first delayed 500 ms on the
 * main looper and, if still no screen handler is set, handed to PlayerEventHub. Errors pass
 * through reportError, which records the raw code in AcsTracer, can rewrite the message, and maps
 * the code to a CloudAppConst result in uiPostTermination. On termination, RetryHelper chooses
 * between a delayed retry and stopping with a final error and a terminated notice; doRetry
 * relaunches from a copy of the request bundle flagged as a retry. onBundleStarted runs initPlayer
 * before startSession, so stale UI messages are cleared and the room listeners are registered
 * before launch.
 */
package com.zallevan.client.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.CloudAppConst;
import com.zallevan.client.api.FileMimeType;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.exception.AcsPlayerException;
import com.zallevan.client.queue.QueueController;
import com.zallevan.client.request.HttpRequester;
import com.zallevan.client.request.RequestFactory;
import com.zallevan.client.trace.AcsTracer;
import com.zallevan.client.trace.PauseTracer;
import com.zallevan.client.trace.StreamingSdkTracer;
import com.zallevan.client.trace.TokenCacheTracer;
import com.zallevan.client.utils.Utils;
import com.zallevan.client.utils.upload.UploadManager;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.widget.PermissionCallback;
import com.cylara.utils.ContextHolder;
import com.cylara.utils.Log;
import com.cylara.utils.TaskExecutor;
import com.sq.sdk.zennorio.R;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import ixdevia.launcher.PlayerLauncher;
import cloudplay.sdk.core.cache.PlayerLicenseCache;
import ixdevia.ixdevia.control.SdkHelper;
import ixdevia.ixdevia.control.extend.ExtendHandler;
import zennorio.sdk.core.player.PlayerDaemon;
import acs.player.core.service.PlayerEvent;
import zennorio.sdk.core.player.PlayerListener;
import acs.room.data.json.FXJsonDispatcher;

/**
 * state, uiHandler and playerHandler are not declared here and are read from the base class; this
 * object also registers itself as the listener through setup.
 */
public final class AcsPlayerService extends PlayerDaemon implements PlayerListener, FXJsonDispatcher.Sink {
    private final String tag = "AcsPlayerService";

    /**
     * Static and shared; startSession and handleTerminated set it false, and only status code 13
     * sets it true.
     */
    private static volatile AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * Set by stopPlayer and setStopped; while it is true, doRetry closes the session instead of
     * relaunching.
     */
    static volatile AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Fallback that doRetry copies when the request bundle is null or empty.
     */
    Bundle defaultBundle;
    /**
     * Receives ext messages and remaining-time values for customized launches instead of the UI
     * message path.
     */
    private final PlayerEventHub callbacks = new PlayerEventHub();
    /**
     * Used for delayed posts, and also as a marker: when uiHandler equals it, the send paths treat
     * the host as having no player screen.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by status 14 and cleared by status 13.
     */
    private AtomicBoolean interrupted = new AtomicBoolean(false);
    /**
     * onJsonData forwards to this only when it is non-null.
     */
    FXJsonDispatcher jsonDispatcher = null;

    /**
     * Cleared by handleTerminated.
     */
    private AtomicBoolean retrying = new AtomicBoolean(false);

    /**
     * One shared instance, so requestRetry and stopPlayer can remove a pending retry with
     * removeCallbacks before posting a new one or stopping.
     */
    private Runnable retryRunnable = new RetryRunnable(this);


    /**
     * Lazy holder idiom: the JVM creates INSTANCE on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class SingletonHolder {
        protected static final AcsPlayerService INSTANCE = new AcsPlayerService();
    }

    public static AcsPlayerService getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Private, so the holder's instance is the only one.
     */
    private AcsPlayerService() {
    }

    protected boolean isReady() {
        return ready.get();
    }

    /**
     * Uses the exception's own code for AcsPlayerException and the internal-error code otherwise.
     * Without a player screen handler, the error is tried again once after 500 ms through
     * sendErrorMessage. By then it either reaches a newly set screen or goes to the event hub as
     * message 1201.
     */
    public void handleException(Exception e) {
        int code = CloudAppConst.CLOUD_APP_RET_CODE_INTERNAL_ERROR;
        if(e instanceof AcsPlayerException){
            code = ((AcsPlayerException)e).getCode();
        }

        String msg = e.getMessage();
        if (uiHandler == null || uiHandler == mainHandler) {
            int errorCode = code;
            mainHandler.postDelayed(() -> sendErrorMessage(errorCode, msg), 500L);
        } else {
            sendErrorToUi(code, msg);
        }
    }

    /**
     * Returns the same base-class state as getStateCode.
     */
    public int getStateCodeAlt() {
        return state;
    }

    /**
     * Forwards JSON handed to this sink onto the extension channel.
     */
    @Override
    public void send(JSONObject object) {
        ExtendHandler.sendExtraMessage(object);
    }

    public void requestLaunch() {
        TaskExecutor.getInstance().execute(new RebootRunnable(this));
    }

    /**
     * Resets handlers and room listeners through initPlayer, starts the streaming trace, then
     * launches; the result is the base launch's return value.
     */
    public boolean onBundleStarted(Bundle bundle) {
        getInstance().initPlayer(true);
        StreamingSdkTracer.getInstance().startStreamingTrace(bundle);
        return startSession(bundle);
    }

    public void recordNewCodec() {
        TaskExecutor.getInstance().execute(new RecordCodecTask(this));
    }

    public void renewToken() {
        TaskExecutor.getInstance().execute(new RenewTokenTask(this));
    }

    public void renewTokenWithBundle(Bundle bundle) {
        TaskExecutor.getInstance().execute(new RenewTokenWithBundleTask(this, bundle));
    }

    /**
     * Setting uiHandler to mainHandler makes every send path act as if no screen is attached:
     * messages go to the event hub, and errors sent through sendErrorToUi deliver nothing.
     */
    public void sendMainHandlerMessage() {
        setUiHandler(mainHandler);
    }

    public void requestRoomState() {
        sendObjectOrDefer(5009, Integer.valueOf(0));
    }

    /**
     * Non-customized launches get message 5021006 on the UI path; customized ones get the same
     * code as an error, with the expired text from resources.
     */
    public void notifyExpired() {
        if (!Utils.isCustomize(RequestFactory.getRequest().getBundle())) {
            sendObjectOrDefer(5021006, Integer.valueOf(0));
        } else {
            PlayerEventHub.notifyError(5021006, ContextHolder.getContext().getString(R.string.expired_end));
        }
    }

    /**
     * Same split as notifyExpired: message 5012 carrying the seconds, or the seconds dispatched
     * straight to callbacks for customized launches.
     */
    public void notifyRemainingTime(long secs) {
        if (!Utils.isCustomize(RequestFactory.getRequest().getBundle())) {
            sendObjectOrDefer(5012, Long.valueOf(secs));
        } else {
            callbacks.dispatch(secs);
        }
    }

    /**
     * Entry for errors whose message reportError should rewrite into user-facing text.
     */
    protected void reportNotifiedError(int errorCode, String errorMsg) {
        reportError(errorCode, errorMsg, true);
    }


    /**
     * Maps a native or internal code to the CloudAppConst result passed to
     * PlayerEventHub.notifyError. Several native codes share one result; for example, -995 and
     * -994 both become the heartbeat timeout. Any unlisted code, such as 6660, passes on
     * unchanged. Any exception here is swallowed, so reporting never throws to the caller.
     */
    void uiPostTermination(int errorCode, String errorMsg) {
        try {
            Log.info(tag, "uiPostTermination CODE is " + errorCode);
            switch (errorCode) {
                case -1000:
                    PlayerEventHub.notifyError(CloudAppConst.CLOUD_APP_RET_CODE_INVALID_PARAMS, errorMsg);
                    break;
                case -999:
                case -993:
                    PlayerEventHub.notifyError(CloudAppConst.CLOUD_APP_RET_CODE_CONNECT_FAIL, errorMsg);
                    break;
                case -989:
                    Log.info(tag, " ACSERR_RTSA_ERROR ");
                    // -989 also invalidates the cached license entry for the current request
                    // bundle and keeps the message for the trace.
                    PlayerLicenseCache.getInstance().invalidate(PlayerLauncher.getInstance().getRequestBundle());
                    AcsTracer.getInstance().setRtsaErrorMessage(errorMsg);
                    PlayerEventHub.notifyError(5021109, errorMsg);
                    break;
                case 2: {
                    Bundle bundle = RequestFactory.getRequest().getBundle();
                    // A dropped line triggers a screenshot report only when the bundle names both
                    // a callback URL and a phone id. compress defaults to false when the key is
                    // absent, and any value already present is left alone.
                    if (bundle != null && !TextUtils.isEmpty(bundle.getString("screenshot_callback_url"))
                            && !TextUtils.isEmpty(bundle.getString("userPhoneId"))) {
                        if (!bundle.keySet().contains("compress")) {
                            bundle.putBoolean("compress", false);
                        }
                        CloudAppClient.notifyScreenshot(bundle, null);
                    }
                    PlayerEventHub.notifyError(CloudAppConst.CLOUD_APP_RET_CODE_DROP_LINE, errorMsg);
                    break;
                }
                case 17:
                    PlayerEventHub.notifyError(CloudAppConst.CLOUD_APP_RET_CODE_USER_EXIT, errorMsg);
                    break;
                case 1001:
                    PlayerEventHub.notifyError(CloudAppConst.CLOUD_APP_RET_CODE_INVALID_VERSION, errorMsg);
                    break;
                case 60110017:
                    PlayerEventHub.notifyError(CloudAppConst.CLOUD_APP_RET_CODE_GAME_MAINTENANCE, errorMsg);
                    break;
                case 1003:
                    PlayerEventHub.notifyError(CloudAppConst.CLOUD_APP_RET_CODE_GAME_NOT_FOUND, errorMsg);
                    break;
                case 1004:
                    PlayerEventHub.notifyError(CloudAppConst.CLOUD_APP_RET_CODE_GAME_LAUNCH_FAIL, errorMsg);
                    break;
                case 10001:
                    PlayerEventHub.notifyError(CloudAppConst.CLOUD_APP_RET_STOP_STREAMING, errorMsg);
                    break;
                case 10002:
                    PlayerEventHub.notifyError(5021012, errorMsg);
                    break;
                case -995:
                case -994:
                    PlayerEventHub.notifyError(CloudAppConst.CLOUD_APP_RET_CODE_HEARTBEAT_TIMEOUT, errorMsg);
                    break;
                case 1006:
                    PlayerEventHub.notifyError(CloudAppConst.CLOUD_APP_RET_CODE_INVALID_TOKEN, errorMsg);
                    break;
                case 1007:
                case 1008:
                    PlayerEventHub.notifyError(CloudAppConst.CLOUD_APP_RET_CODE_STRM_SERVER_ERROR, errorMsg);
                    break;
                case 1009:
                    PlayerEventHub.notifyError(CloudAppConst.CLOUD_APP_RET_CODE_ADMIN_EXIT, errorMsg);
                    break;
                case 1011:
                    PlayerEventHub.notifyError(CloudAppConst.CLOUD_APP_RET_CODE_DUPLICATE_USER, errorMsg);
                    break;
                case 1012:
                    PlayerEventHub.notifyError(1012, errorMsg);
                    break;
                case 1013:
                    PlayerEventHub.notifyError(CloudAppConst.CLOUD_APP_RET_CODE_KICKED, errorMsg);
                    break;
                case 1014:
                    PlayerEventHub.notifyError(CloudAppConst.CLOUD_APP_RET_CODE_STRM_SERVICE_BUSY, errorMsg);
                    break;
                case 60110013:
                    PlayerEventHub.notifyError(CloudAppConst.CLOUD_APP_RET_CODE_AFK_FINISH, errorMsg);
                    break;
                case 60110014:
                    PlayerEventHub.notifyError(CloudAppConst.CLOUD_APP_RET_CODE_INVALID_CONNECTION, errorMsg);
                    break;
                case 60110015:
                    PlayerEventHub.notifyError(CloudAppConst.CLOUD_APP_RET_CODE_GAME_DISCONTINUED, errorMsg);
                    break;
                default:
                    PlayerEventHub.notifyError(errorCode, errorMsg);
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Carries the JSON results built by addRights.
     */
    final void notifyUiJson(String json) {
        PlayerEventHub.sendHttpResponseToUi(json);
    }

    final void forwardMessage(String json) {
        PlayerEventHub.sendPermissionResultToUi(json);
    }

    /**
     * The message goes both to the UI path as 10003 and to the event hub as 30009.
     */
    final void onCustomMessage(String message) {
        sendObjectOrDefer(10003, message);
        PlayerEventHub.postMessage30009(message);
    }

    /**
     * Stores the raw text Base64-encoded (flag 0, the default encoding) before parsing. A string
     * that is not valid JSON is still saved, but produces no 1209 message and no hub notice. arg1
     * 1 marks this route, while onSlotsInfoOld sends 1209 with arg1 0.
     */
    final void onSlotsInfo(String slotsInfo) {
        try {
            Log.info(tag, "onSlotsInfo = " + slotsInfo);
            SdkHelper.getPreferences().edit().putString("slots_info", Base64.encodeToString(slotsInfo.getBytes(), 0)).commit();
            JSONObject slotsInfoObject = new JSONObject(slotsInfo);
            Message msg = new Message();
            msg.obj = slotsInfoObject;
            msg.what = 1209;
            msg.arg1 = 1;
            sendToUi(msg);
            PlayerEventHub.notifySlotsInfo(slotsInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves under a separate key and forwards to the UI only when the parsed code field is 2101; a
     * missing code reads as 0 and is not forwarded.
     */
    private void onSlotsInfoOld(String slotsInfo) {
        try {
            Log.info(tag, "onSlotsInfo = " + slotsInfo);
            SdkHelper.getPreferences().edit().putString("slots_info_old", Base64.encodeToString(slotsInfo.getBytes(), 0)).commit();
            JSONObject slotsInfoObject = new JSONObject(slotsInfo);
            if (2101 == slotsInfoObject.optInt("code")) {
                Log.info(tag, slotsInfoObject.toString());
                Message msg = new Message();
                msg.obj = slotsInfoObject;
                msg.what = 1209;
                msg.arg1 = 0;
                sendToUi(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the field once into a local, so a reset between the check and the call cannot cause a
     * null dereference; a missing data key passes null to the dispatcher.
     */
    public void onJsonData(JSONObject obj) {
        FXJsonDispatcher listener = this.jsonDispatcher;
        if (listener != null) {
            listener.dispatch(obj.optJSONObject("data"));
        }
    }

    /**
     * Reached from status code 11; non-customized launches get UI message 11, and customized ones
     * get the text through callbacks.
     */
    private void onExtMessage(String message) {
        Log.info("onExtMessage", "=======onExtMessage=======" + message);
        if (!Utils.isCustomize(RequestFactory.getRequest().getBundle())) {
            sendObjectOrDefer(11, message);
        } else {
            callbacks.dispatch(message);
        }
    }

    /**
     * Reached from status code 2103 and posted to the event hub.
     */
    private void onInterruptMessage(String message) {
        PlayerEventHub.postMessage30005(message);
    }

    private void sendToUi(Message msg) {
        sendToUi(msg, 0);
    }

    // A player screen's handler takes UI messages while one is set; otherwise the event hub does,
    // but for an error (1201): reportError has brought that to the host already.
    private void sendToUi(Message msg, long delay) {
        if (uiHandler != null && uiHandler != mainHandler) {
            postUiMessage(msg, delay);
        } else if (msg.what != 1201) {
            PlayerEventHub.sendToUi(msg, delay);
        }
    }

    // Deferred by handleException: with still no player screen, the event hub takes the error.
    private void sendErrorMessage(int errorCode, String error) {
        if (uiHandler == null || uiHandler == mainHandler) {
            PlayerEventHub.sendToUi(Message.obtain(null, 1201, errorCode, 0, error), 0);
        } else {
            sendErrorToUi(errorCode, error);
        }
    }

    protected void sendErrorToUi(int errorCode, String error) {
        sendToUi(Message.obtain(null, 1201, errorCode, 0, error));
    }

    // Until a UI handler other than the main one is set, the message is retried after 500 ms.
    protected void sendObjectOrDefer(int what, Object arg) {
        if(uiHandler == null || uiHandler == mainHandler){
            Log.info(tag, " ========  not set ui handle delay 500 ======= "+ what);
            // The deferral happens once: the delayed call goes through sendToUi, which hands the
            // message to the event hub if no screen handler has been set by then.
            mainHandler.postDelayed(() -> sendObjectMessage(what, arg), 500L);
        }else{
            sendToUi(Message.obtain(null, what, arg));
        }
    }

    private void sendObjectMessage(int what, Object arg) {
        sendToUi(Message.obtain(null, what, arg));
    }

    /**
     * Base handling runs first. On resume, a state check is scheduled 600 ms later on the player
     * handler before the trace records the resume.
     */
    @Override
    protected void handlePlayerPause(boolean paused, int pauseType) {
        super.handlePlayerPause(paused, pauseType);
        Log.info(tag,"  =====handlePlayerPause=====  " + paused);
        if (paused) {
            AcsTracer.getInstance().recordPause(pauseType);
            PauseTracer.getInstance().onPause();
        } else {
            scheduleStateCheck();
            AcsTracer.getInstance().recordResume(pauseType);
            PauseTracer.getInstance().onResume();
        }
    }

    private void sendMessageArgs(int what, int arg1, int arg2) {
        sendToUi(Message.obtain(null, what, arg1, arg2));
    }

    /**
     * Same one-time 500 ms deferral as sendObjectOrDefer, for messages carrying two int arguments
     * instead of an object.
     */
    private void sendMessageOrDefer(int what, int arg1, int arg2) {
        if (uiHandler == null || uiHandler == mainHandler) {
            Log.info(tag, " ========  not set ui handle delay 500 ======= "+ what);
            mainHandler.postDelayed(() -> sendMessageArgs(what, arg1, arg2), 500L);
        } else {
            sendToUi(Message.obtain(null, what, arg1, arg2));
        }
    }

    /**
     * Not deferred: with no screen handler, the delay is passed on to the event hub.
     */
    private void sendDelayedMessage(int what, long delay) {
        sendToUi(Message.obtain(null, what, null), delay);
    }

    /**
     * Builds {"funcName":"setClientGroupCode","value":code} for the SDK channel; a null or empty
     * code sends nothing.
     */
    private void postClientGroupCode(String clientGroupCode) {
        if (TextUtils.isEmpty(clientGroupCode)) {
            Log.info(tag, " postClientGroupCode clientGroupCode is null ");
            return;
        }
        try {
            JSONObject msg = new JSONObject();
            msg.putOpt("funcName", "setClientGroupCode");
            msg.put("value", clientGroupCode);
            ExtendHandler.sendSdkMessage(msg.toString());
            Log.info(tag, " postClientGroupCode is  " + msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts StateCheckTask 600 ms later on the player handler and does nothing while playerHandler
     * is null; it is called on resume and on status 5.
     */
    private void scheduleStateCheck() {
        Log.info(tag, Thread.currentThread().toString());
        Handler handler = playerHandler;
        if (handler != null) {
            handler.postDelayed(new StateCheckTask(this), 600L);
        }
    }

    /**
     * Each subscribe method binds one room event name to its listener through registerHandler;
     * initPlayer calls all three.
     */
    private void subscribeRoomReqPerm() {
        registerHandler("roomReqPerm", new RoomPermListener(this));
    }

    private void subscribeRoomRspPerm() {
        registerHandler("roomRspPerm", new RoomRspCallback(this));
    }

    private void subscribeRoomUpdateInfo() {
        registerHandler("roomUpdateInfo", new RoomUpdateListener(this));
    }


    /**
     * Cancels any retry still pending on the main looper and sets the static stopped flag, so a
     * later doRetry closes rather than relaunches; setStopped(false) clears the flag.
     */
    public void stopPlayer() {
        Log.info(tag, " =======stop====== ");
        if (mainHandler != null) {
            mainHandler.removeCallbacks(retryRunnable);
        }
        stopped.set(true);
    }

    /**
     * Drops every pending callback and message on the current UI handler (a null token matches all
     * of them). It then queues CancelLaunchTask on the main looper, attaches this object through
     * setup, and subscribes the room events.
     */
    public void initPlayer(boolean addHandlers) {
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        mainHandler.post(new CancelLaunchTask(this));
        setup(this, null);
        subscribeRoomUpdateInfo();
        subscribeRoomReqPerm();
        subscribeRoomRspPerm();
    }


    protected boolean startSession(Bundle bundle) {
        // Stops ScreenshotHub's keep-devices work and clears ready before launching; ready becomes
        // true again only when status 13 arrives.
        ScreenshotHub.getInstance().stopKeepDevices();
        ready.set(false);
        UploadManager.connectSocket(bundle);
        return super.launch(bundle);
    }

    /**
     * After the base termination, a pending launch, the queue and the expiry timer are all
     * stopped.
     */
    @Override
    protected void handlePlayerTerminate() {
        super.handlePlayerTerminate();
        PlayerLauncher.getInstance().cancelLaunch();
        QueueController.getInstance().quitQueue();
        ExpiredTimer.getInstance().stop();
    }

    /**
     * Token renewal is cancelled only when the renewal flag is on, the same flag under which
     * onFirstFrame starts it; the launch is cancelled before the base release.
     */
    @Override
    protected void handlePlayerRelease() {
        if (PlayerEventHub.PlayerFlags.tokenRenewal) {
            RenewalTokenScheduler.cancel();
        }
        PlayerLauncher.getInstance().cancelLaunch();
        super.handlePlayerRelease();
    }

    /**
     * The raw code and message go to AcsTracer before any rewrite. When notify is set, the message
     * becomes Utils.getErrorMessage's text or, if that is empty, one built from the code and the
     * original text. Message 1201 is sent only when PlayerLauncher has no valid bundle, while the
     * mapped host error is always sent through uiPostTermination.
     */
    protected void reportError(int what, String message, boolean notify) {
        Log.info(tag, " STATE == " + state + " code is " + what + " msg is " + message + ", escape " + notify);
        AcsTracer.getInstance().setOriginalCode(String.valueOf(what));
        AcsTracer.getInstance().setOriginalMessage(message);
        if (notify) {
            String errorMessage = Utils.getErrorMessage(what, message);
            if (TextUtils.isEmpty(errorMessage)) {
                message = Utils.buildErrorMessage(String.valueOf(what), message);
            } else {
                message = errorMessage;
            }
        }

        if (!PlayerLauncher.getInstance().hasValidBundle()) {
            sendErrorToUi(what, message);
        }
        uiPostTermination(what, message);
    }

    /**
     * Special cases are checked in order, and each ends the method: an auth failure becomes 6680,
     * an RTSA 501 retry becomes 6661, and a duplicated user becomes 5021009. Rtsa2StreamHelper
     * returns -1 for no match. 6660 and 6670 are reported with their own texts, and any other code
     * returns with nothing reported. Only errors that fall through keep their own code and are
     * uploaded to the streaming trace.
     */
    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.info(tag, "onError " + errorCode + ", message " + errorMsg);
        AcsPlayer.AcsArgs acsArgs = new AcsPlayer.AcsArgs();
        acsArgs.msg = errorMsg;
        if (AuthFailHandler.getInstance().handleAuthFail(errorCode, acsArgs)) {
            Log.info(tag, " isCloud2SdkAutoStreamRetry true");
            reportNotifiedError(6680, "cloud2SdkAutostream");
            return;
        }

        if (RtsaErrorHelper.getInstance().isRtsa501AutoStreamRetry(errorCode, acsArgs)) {
            Log.info(tag, " isRtsa501AutoStreamRetry true");
            reportNotifiedError(6661, "rtsa501Autostream");
            return;
        }
        if (RtsaErrorHelper.getInstance().isDuplicatedUser(errorCode, acsArgs)) {
            reportNotifiedError(5021009, "duplicated user");
            return;
        }

        int code = Rtsa2StreamHelper.getInstance().handleRtsaError(errorCode, acsArgs);
        if (code != -1) {
            Log.info(tag, " isNeedRtsa2Stream true code " + code);
            if (code == 6660) {
                reportNotifiedError(6660, "rtsa2stream");
            } else if (code == 6670) {
                reportNotifiedError(6670, "rtsa auto retry");
            }
            return;
        }

        reportNotifiedError(errorCode, errorMsg);
        try {
            StreamingSdkTracer.getInstance().uploadTrace(errorCode, errorMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onTerminated() {
        handleTerminated(true);
    }

    /**
     * Clears ready and retrying, then lets handleTerminatedRetry choose between a retry and a
     * final stop.
     */
    public void handleTerminated(boolean b) {
        ready.set(false);
        retrying.set(false);
        handleTerminatedRetry(b);
    }

    /**
     * Rewritten and mapped like onError's fall-through case, but without its special cases or the
     * trace upload.
     */
    public void onRemoteError(int errorCode, String errorMsg) {
        reportNotifiedError(errorCode, errorMsg);
    }

    /**
     * Orientation goes in arg1 of message 1210, deferred once by 500 ms if no screen handler is
     * set.
     */
    @Override
    public void onDisplayChanged(int orientation) {
        sendMessageOrDefer(1210, orientation, 0);
    }

    @Override
    public void requestPermissions(PermissionCallback host, String... actions) {
        SdkHelper.requestPermissions(host, actions);
    }

    /**
     * Starts the upload sync for the user's phone id, refreshes room rights when a slot is known,
     * and pushes the request bundle to HttpRequester. It also starts token renewal under the flag,
     * records playing, and sets the idle time from idleTime (0 when absent). Message 1202 follows
     * 100 ms later.
     */
    @Override
    public void onFirstFrame() {
        UploadManager.postSyncDelayed(RequestFactory.getRequest().getBundle().getString("userPhoneId"));
        Slot slot = PlayerFeature.getInstance().getSlotInfo();
        if (slot != null) {
            CloudAppClient.roomRightRefresh(slot.token, new RoomRightRefreshListener(this));
        }
        HttpRequester.pushBundle(RequestFactory.getRequest().getBundle());
        if (PlayerEventHub.PlayerFlags.tokenRenewal) {
            RenewalTokenScheduler.start(-1, -1);
        }
        try {
            AcsTracer.getInstance().recordPlaying();
        } catch (Exception e) {
        }

        try {
            PlayerEventHub.setIdle(PlayerLauncher.getInstance().getRequestBundle().getInt("idleTime", 0));
        } catch (Exception e) {
            e.printStackTrace();
        }


        sendDelayedMessage(1202, 100L);
    }

    @Override
    public void onRendering(boolean enable) {
        // arg1 is 1 while a frame is on screen and 0 when none is.
        sendMessageOrDefer(1203, enable ? 1 : 0, 0);
    }

    public void auditRights(String eventName, String tag, int code, String data) {
        TaskExecutor.getInstance().execute(new AuditRightsTask(this, eventName, tag, code, data));
    }

    public void uploadFile(String pkgName, String filePath, String saveTargetDir, FileMimeType type, IRequestListener listener) {
        UploadManager.uploadApp(pkgName, filePath, saveTargetDir, type, listener);
    }

    /**
     * Queues one task per name; with no names, nothing is queued.
     */
    public void cancelRights(String value, String... names) {
        for (String name : names) {
            TaskExecutor.getInstance().execute(new CancelRightsTask(this, name, value));
        }
    }

    public void kickVisitors(String... names) {
        for (String name : names) {
            TaskExecutor.getInstance().execute(new KickVisitorTask(this, name));
        }
    }

    /**
     * Queues one addRights task per token, each sending its own JSON result to the UI.
     */
    public void grantRights(String permissions, String... tokens) {
        for (String token : tokens) {
            TaskExecutor.getInstance().execute(() -> addRights(token, permissions));
        }
    }

    /**
     * The finally block always sends a result to the UI. If grantCtrl throws, the JSON holds only
     * result false and the exception message, because action and params are added after that call.
     */
    private void addRights(String token, String permission) {
        JSONObject result = new JSONObject();
        try {
            boolean b = RequestFactory.getRequest().grantCtrl(ContextHolder.getContext(), token, permission);
            result.putOpt("action", "rightsAdd");
            JSONObject params = new JSONObject();
            params.putOpt("token", token);
            params.putOpt("permissions", permission);
            result.putOpt("params", params);
            result.putOpt("result", b);
            result.putOpt("message", "");
        } catch (Exception e) {
            e.printStackTrace();
            try {
                result.putOpt("result", false);
                result.putOpt("message", e.getMessage());
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } finally {
            notifyUiJson(result.toString());
        }
    }

    /**
     * Writes the new access token and secret into the request bundle, then pushes it to
     * HttpRequester and the license cache. Empty arguments, a null request or a null bundle leave
     * everything unchanged.
     */
    public void updateTokenAndSecret(String guard, String controller) {
        if (TextUtils.isEmpty(guard) || TextUtils.isEmpty(controller)) {
            Log.info(tag, " updateTokenAndSecret the params is null return ");
            return;
        }
        if (RequestFactory.getRequest() == null) {
            Log.info(tag, " ***** getPlayerRequest is null **** ");
            return;
        }
        Bundle bundle = RequestFactory.getRequest().getBundle();
        if (bundle == null) {
            Log.info(tag, " ***** bundle is null **** ");
            return;
        }
        bundle.putString("accessToken", guard);
        bundle.putString("secretKey", controller);
        HttpRequester.pushBundle(bundle);
        PlayerLicenseCache.getInstance().save(bundle, bundle);
    }

    public void applyRights(String eventName, String value, String keyNames) {
        TaskExecutor.getInstance().execute(new ApplyRightsTask(this, eventName, value, keyNames));
    }

    /**
     * Null until playerHandler exists.
     */
    public Looper getLooper() {
        Handler handler = playerHandler;
        if (handler == null) {
            return null;
        }
        return handler.getLooper();
    }

    /**
     * Empty string unless isPlaying is true, and also when the bundle lacks roomSession.
     */
    public String getRoomSession() {
        if (isPlaying()) {
            return RequestFactory.getRequest().getBundle().getString("roomSession", "");
        }
        return "";
    }

    public void setStopped(boolean stoppedDenpa) {
        stopped.set(stoppedDenpa);
    }

    public void reportNotifiedErrorResource(int errorCode, int strId) {
        reportNotifiedError(errorCode, ContextHolder.getContext().getString(strId));
    }

    /**
     * close runs first, and RetryHelper's retrying mark is cleared. A retry happens only when the
     * last error code is a retry code and canRetry allows it. Otherwise the player stops, and the
     * stored error is reported only if its code is positive and its message non-empty. The host
     * then gets a terminated notice unless the last code is -1. Exceptions are swallowed.
     */
    private void handleTerminatedRetry(boolean ready) {
        try {
            Log.error(tag, " ======= terminatedRetry ======== ");
            close();
            RetryHelper.getInstance().setRetrying(false);
            int lastRetryCode = RetryHelper.getInstance().getLastErrorCode();

            boolean retrying = RetryHelper.getInstance().isRetryErrorCode(lastRetryCode) && RetryHelper.getInstance().canRetry();
            Log.info(tag, "============onTerminated  retrying ============" + retrying + " errCode  == " + lastRetryCode);
            if (retrying) {
                RetryHelper.getInstance().retryWithDelay();
            } else {
                stopPlayer();
                int code = RetryHelper.getInstance().getErrorCode();
                String msg = RetryHelper.getInstance().getErrorMessage();
                Log.info(tag, String.format(" code is %s  , msg is %s ", code, msg));
                if (code > 0 && !TextUtils.isEmpty(msg)) {
                    reportNotifiedError(code, msg);
                }

                if (-1 != lastRetryCode) {
                    PlayerEventHub.notifyTerminated();
                } else {
                    Log.info(tag,"============callbackTerminatedToUi error code is -1 ============");
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replaces any pending retry rather than stacking: the old runnable is removed, the session is
     * terminated with false, and the runnable is posted after delay ms on the main looper.
     */
    void requestRetry(int code, long delay) {
        Log.info(tag, String.format(" errCode %s  request retry , delay is %s", code, delay));
        mainHandler.removeCallbacks(retryRunnable);
        terminate(false);
        mainHandler.postDelayed(retryRunnable, delay);
    }


    public int getStateCode() {
        return state;
    }

    boolean isStateOne() {
        Log.info(tag, "state is " + state);
        return state == 1;
    }

    public boolean isStateStableOrIdle() {
        int current = state;
        return (current == 5 || current == 0);
    }

    /**
     * Runs PostRetryTask on the player handler and does nothing while playerHandler is null.
     */
    public void scheduleRetryPost() {
        Handler handler = playerHandler;
        if (handler == null) {
            return;
        }
        handler.post(new PostRetryTask(this));
    }

    /**
     * Guards run in order: paused, a last error code of -1, then stopped; only the stopped case
     * also closes the session. The launch uses a new Bundle copied from the request bundle, or
     * from defaultBundle when that is null or empty, so the retry flag does not touch the source.
     * useQueue, false when absent, decides between a direct launch and the queue with the current
     * player fragment.
     */
    final void doRetry() {
        if (isPaused()) {
            Log.info(tag, " doRetry retry paused ");
            return;
        }

        if (-1 == RetryHelper.getInstance().getLastErrorCode()) {
            Log.info(tag, " doRetry  lastRetryCode  is -1 , no handle  ");
            return;
        }

        if (stopped.get()) {
            Log.info(tag, " doRetry stop , no handle  ");
            close();
            return;
        }

        Log.info(tag, "PlayerLauncher doRetry start " + System.currentTimeMillis());
        // Resets the start time, so the FirstIFrame-to-start log measures from this retry.
        PlayerLauncher.getInstance().startTime = System.currentTimeMillis();
        Bundle b = new Bundle();
        if (RequestFactory.getRequest().getBundle() == null || RequestFactory.getRequest().getBundle().size() == 0) {
            b.putAll(defaultBundle);
        } else {
            b.putAll(RequestFactory.getRequest().getBundle());
        }

        Log.info(tag, "doRetry IN");
        b.putBoolean("retry", true);
        // Only the keys are logged; the bundle may carry tokens and the secret key.
        Log.info(tag, b.keySet().toString());

        b.getString("userId");
        b.getString("token");


        String method = b.getString("method");
        Log.info(tag, "method is " + method);

        b.putString("method", method);
        if (!b.getBoolean("useQueue", false)) {
            PlayerLauncher.getInstance().launch(b);
        } else {
            QueueController.getInstance().startQueue(Utils.getPlayerFragment(), b);
        }
    }

    /**
     * Records the trackId first. Code 32 marks the first I-frame: retry state is reset, then the
     * UI gets message 32 and the launch timing is logged. Code 6 with value 1009 reports the admin
     * loss and skips all other handling.
     */
    @Override
    protected void handleStatus(int what, int trackId, AcsPlayer.AcsArgs args) {
        AcsTracer.getInstance().setTrackId(trackId);
        int code = args.code;
        Log.info(tag, "handleNativeNotify code = " + code + ", value " + args.value + ", msg " + args.msg);
        if (code == 32) {
            try {
                RetryHelper.getInstance().reset();
                RebootHelper.getInstance().onLaunchResult(PlayerLauncher.getInstance().getRequestBundle());
                PlayerEventHub.postMessage30000();
                sendObjectOrDefer(32, args.msg);

                // Elapsed milliseconds since launchTime; for example, launchTime 1000 and now 3500
                // gives "2500ms".
                TokenCacheTracer.getInstance().uploadTokenCache(PlayerLauncher.getInstance().getRequestBundle(),
                        "ReceivedFirstIFrame", (System.currentTimeMillis() - PlayerLauncher.getInstance().launchTime) + "ms");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even if the block above throws.
            UploadManager.bindSpName();
            Log.error(tag, "[trace] PlayerLauncher cost time [FirstIFrame --> launch]  " + (System.currentTimeMillis() - PlayerLauncher.getInstance().launchTime) + "ms");
            Log.error(tag, "[trace] PlayerLauncher cost time [FirstIFrame --> start]  " + (System.currentTimeMillis() - PlayerLauncher.getInstance().startTime) + "ms");
        }

        if (code == 6 && args.value == 1009) {
            reportErrorResource(args.value, R.string.admin_lost);
            return;
        }

        // Code -999 never reaches the base handler, and 2008 reaches it only through its own
        // case below. Every other code goes to the base handler here, before the switch runs.
        if (-999 != code && 2008 != code) {
            Log.info(tag, String.format(" code is %s , exc handleNativeNotify", code));
            super.handleStatus(what, trackId, args);
        }

        switch (code) {
            case -999: {
                // If switchSocketType changes the socket type, the conn-fail error is reported
                // only when canRetry is false, and the host is told of a video connect failure
                // either way. If the type does not change, only the conn-fail error is reported.
                boolean websocketChanged = switchSocketType(trackId);
                Log.info(tag, "ACSERR_NETWORK_NOT_AVAILABLE  changeSockTypeIfNeeded = " + websocketChanged);
                if (websocketChanged) {
                    if (!RetryHelper.getInstance().canRetry()) {
                        Log.info(tag, "ACSERR_NETWORK_NOT_AVAILABLE  canRetry = " + RetryHelper.getInstance().getRetryCount());
                        reportErrorResource(code, R.string.conn_fail);
                    }
                    PlayerEventHub.notifyError(CloudAppConst.CLOUD_APP_RET_CODE_VIDEO_CONNECT_FAIL, Utils.getErrorMessage(code, ContextHolder.getContext().getString(R.string.conn_fail)));
                } else {
                    reportErrorResource(code, R.string.conn_fail);
                }
                break;
            }
            case -992:
                reportErrorResource(code, R.string.poor_network);
                break;
            case 13:
                // 13 and 14 toggle interrupted; only 13 marks the player ready.
                interrupted.set(false);
                ready.set(true);
                break;
            case 14:
                interrupted.set(true);
                break;
            case 15: {
                // Cancels pending launch work and sends the bundle's clientGroupCode, which is
                // skipped when empty.
                Bundle b = RequestFactory.getRequest().getBundle();
                PlayerLauncher.getInstance().cancelPending();
                postClientGroupCode(b.getString("clientGroupCode"));
                break;
            }
            case 5: {
                // Schedules a state check. A plain launch opens AcsPlayerActivity, while
                // customized or fast launches receive message 5 instead. The expiry timer starts
                // in both cases.
                Bundle bundle = RequestFactory.getRequest().getBundle();
                scheduleStateCheck();
                boolean customize = Utils.isCustomize(bundle);
                boolean fastLaunch = Utils.isFastLaunch(bundle);
                if (!customize && !fastLaunch) {
                    AcsPlayerActivity.start(bundle);
                } else {
                    sendObjectOrDefer(5, args.msg);
                }
                ExpiredTimer.getInstance().start(PlayerLauncher.getInstance().getRequestBundle());
                break;
            }
            case 30:
                PlayerEventHub.postMessage30007();
                break;
            case 2103:
                onInterruptMessage(args.msg);
                break;
            case 11:
                onExtMessage(args.msg);
                break;
            case 20:
                sendObjectOrDefer(1206, args.msg);
                break;
            case 2101:
                onSlotsInfoOld(args.msg);
                break;
            case 2008:
                super.handleStatus(what, trackId, args);
                break;
        }
    }

    /**
     * Empty: nothing is done on initialization, nor on the events, release or stream samples
     * below.
     */
    @Override
    public void onInitialized() {
    }

    public void onEvent(PlayerEvent event) {
    }

    public void onReleased() {
    }

    @Override
    public void onStreamSample(int type, StreamSample sample) {
    }
}
