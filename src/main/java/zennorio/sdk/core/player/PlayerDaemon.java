package zennorio.sdk.core.player;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import ixdevia.ixdevia.control.SdkHelper;
import ixdevia.ixdevia.control.SdkSettings;
import ixdevia.ixdevia.control.extend.ExtendHandler;
import ixdevia.ixdevia.control.extend.NetworkProbe;
import zennorio.sdk.control.perflog.PerflogUploader;
import zennorio.sdk.control.sensor.LocationControl;
import zennorio.sdk.control.sensor.SensorControl;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.adapter.PlayerConfig;
import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.AcsCore;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.FilterManager;
import com.cylara.acsdk.media.MediaCleaner;
import com.cylara.acsdk.media.MediaFilter;
import com.cylara.acsdk.media.ResultCallback;
import com.cylara.utils.AppInitializer;
import com.cylara.utils.AsyncExecutor;
import com.cylara.utils.DeviceHelper;
import com.cylara.utils.Log2;
import com.sq.sdk.zennorio.R;

import java.io.File;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 玩家线程绑定消息处理
 */
public class PlayerDaemon implements Handler.Callback, AcsPlayer.PlayCallback, AcsPlayer.RecordCallback {

    /**
     * Entries are indexed by state: 0 NONE, 1 SETUP, 2 LAUNCH, 3 PLAYING, 4 TERMINATE, 5 RELEASE.
     * Any new state value needs an entry here, or getStateName throws.
     */
    private static final String TAG = "AcsPlayerDaemon";
    private static final String[] STATE_NAMES = {"NONE", "SETUP", "LAUNCH", "PLAYING", "TERMINATE", "RELEASE"};

    private static final int MSG_SETUP = 1000;
    private static final int MSG_RELEASE = 1001;
    private static final int MSG_BIND_VIEW = 1002;
    private static final int MSG_PAUSE = 1003;
    private static final int MSG_LAUNCH = 1004;
    private static final int MSG_TERMINATE = 1005;
    static final int MSG_PROBE_MTU = 1007;
    static final int MSG_SET_MTU = 1008;
    private static final int MSG_RESET_CODEC = 1009;
    private static final int MSG_IDLE = 1010;

    public static final int MSG_ON_STATUS = 901;

    /**
     * Posted to AsyncExecutor on MSG_PROBE_MTU, so it runs off the player thread.
     */
    private final Runnable mtuProbeTask = new MtuProbeTask(this);
    private long startTime;
    /**
     * Set to zero on the first frame (status 15) and again on release.
     */
    int mtuRetryCount;

    /**
     * Only the first error after each launch is kept. launch() sets this back to 0.
     */
    protected int errorCode;
    /**
     * Written under the object lock by setup, terminate and launch. The player-thread handlers
     * write it without the lock.
     */
    protected int state = 0;
    /**
     * A thread is started only once. After a release, setup reuses the same thread and handler
     * instead of starting a new one.
     */
    private final HandlerThread daemonThread = new PlayerThread(this, TAG);
    protected Handler playerHandler;
    protected Handler uiHandler;
    private ExtendHandler networkRequester;
    private PlayerListener listener;
    private boolean paused;
    View view;
    private int orientation = -1;

    private int mediaMode;
    private final FilterManager playerMedia = new FilterManager();
    final FilterManager captureMedia = new FilterManager();

    private EventListener eventListener;
    private PerflogUploader perflogUploader;
    private final ZegoStreamListener streamListener = new DaemonStreamListener(this);

    public final void setUiHandler(Handler handler) {
        uiHandler = handler;
        Log2.warn(TAG, "mUiHandler = " + uiHandler);
    }

    /**
     * Copies only Integer, Boolean and String values. Numbers that org.json parses as Long or
     * Double, nested objects, arrays and NULL are dropped without a message.
     */
    private static Bundle jsonToBundle(JSONObject json) throws JSONException {
        Bundle mediaParam = new Bundle();
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String key = it.next();
            Object value = json.get(key);
            if (value instanceof Integer)
                mediaParam.putInt(key, (Integer) value);
            else if (value instanceof Boolean)
                mediaParam.putBoolean(key, (Boolean) value);
            else if (value instanceof String)
                mediaParam.putString(key, (String) value);
        }
        return mediaParam;
    }

    /**
     * If no UI handler is set, the message is logged and dropped, not queued for later.
     */
    protected final void postUiMessage(Message msg, long delay) {
        Handler uiHandler = this.uiHandler;
        if (uiHandler != null) {
            uiHandler.sendMessageDelayed(msg, delay);
        } else {
            Log2.warn(TAG, "ignore UI message: { what=" + msg.what + " arg1=" + msg.arg1 + " arg2=" + msg.arg2 + " obj=" + msg.obj + " }");
        }
    }

    protected final void postUiMessage(Message msg) {
        postUiMessage(msg, 0);
    }

    public final void reportErrorResource(int error, int resid) {
        reportError(error, AppInitializer.getContext().getString(resid));
    }

    /**
     * Synchronized so two errors arriving together can't both pass the errorCode check. The
     * terminate call re-enters the same lock. It passes false, so an error shuts down locally
     * without sending the stop code 17.
     */
    private final void reportError(int error, String msg) {
        synchronized (this) {
            if (this.errorCode == 0) {
                this.errorCode = error;
                Log2.info(TAG, "-- onError -- " + error + "," + msg);
                if (listener != null)
                    listener.onError(error, msg);
                postUiMessage(Message.obtain(null, 1201, error, 0, msg));
                terminate(false);
            } else {
                Log2.warn(TAG, "ignore UI message: { code=" + error + " msg=" + msg + " }");
            }
        }
    }

    protected final String getStateName() {
        return STATE_NAMES[state];
    }

    public final int getOrientation() {
        return orientation;
    }

    /**
     * Counts from the last successful launch, and hours are not wrapped at 24. For example, 3725 s
     * gives 01:02:05. Before any launch startTime is 0, so the result is the whole epoch time.
     */
    public final String getElapsedTimeText() {
        long elapsed = (System.currentTimeMillis() - this.startTime) / 1000;
        long hour = elapsed / 3600;
        long minute = (elapsed - hour * 3600) / 60;
        long second = elapsed % 60;
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    @Override
    public final boolean handleMessage(Message msg) {
        // Every message, known or not, is reported as handled.
        switch (msg.what) {
            case MSG_SETUP:
                handlePlayerSetup();
                break;
            case MSG_RELEASE:
                handlePlayerRelease();
                break;
            case MSG_LAUNCH:
                handlePlayerLaunch(msg.getData());
                break;
            case MSG_BIND_VIEW:
                handleBindView((View) msg.obj);
                break;
            case MSG_PAUSE:
                handlePlayerPause(msg.arg1 == 1, msg.arg2);
                break;
            case MSG_TERMINATE:
                handlePlayerTerminate();
                break;
            case MSG_RESET_CODEC:
                PlayerFeature.getInstance().resetPlayer();
                break;
            case MSG_PROBE_MTU:
                AsyncExecutor.getInstance().execute(mtuProbeTask);
                break;
            case MSG_ON_STATUS:
                handleStatus(msg.arg1, msg.arg2, (AcsPlayer.AcsArgs) msg.obj);
                break;
            case MSG_SET_MTU:
                handleMtu(msg.arg1);
                break;
            case MSG_IDLE:
                onWorkerIdle();
                break;
        }
        return true;
    }

    protected void onWorkerIdle() {
    }

    protected void handleMtu(int mtu) {
        AcsPlayer.setMtu(mtu);
        PlayerListener listener = this.listener;
        if (listener != null)
            listener.onResized();
    }

    /**
     * The background admin check runs only when the slot is admin or has id 0, and admin sync is
     * enabled in the settings.
     */
    private void checkAdminState() {
        Slot slotInfo = PlayerFeature.getInstance().getSlotInfo();
        if ((slotInfo.admin || slotInfo.id == 0) && SdkHelper.getSdkSettings().isAdminSyncEnabled()) {
            AsyncExecutor.getInstance().execute(new AdminCheckTask(this));
        }
    }

    /**
     * Feature 1 gets codec id 61 and, when the cached auth feature matches, the pull-audio flag.
     * Every other feature gets codec id 31.
     */
    private static Bundle fillMediaBundle(int feature, Bundle mediaParam) {
        boolean legacyAudio = SdkHelper.getSdkSettings().getPerfFlags().isLegacyAudio;
        if (legacyAudio)
            mediaParam.putBoolean("mediaCodecForceSyncMode", legacyAudio);
        if (feature == 1) {
            String authFeature = AcsConfig.nativeCacheGet("_auth_feature");
            if (authFeature != null && authFeature.equals("szmg_pullAudio"))
                mediaParam.putBoolean("szmg_pullAudio", true);
            mediaParam.putString("mime", MediaFilter.mimeFromType(61));
        } else
            mediaParam.putString("mime", MediaFilter.mimeFromType(31));
        return mediaParam;
    }

    @Override
    public final void onStatus(int type, int feature, AcsPlayer.AcsArgs args) {
        // Status is handled later on the player thread, so the message carries a clone rather than
        // the caller's instance. Calling this before setup() throws, because playerHandler is
        // still null.
        AcsPlayer.AcsArgs copy = args.clone();
        playerHandler.sendMessage(Message.obtain(null, MSG_ON_STATUS, type, feature, copy));
    }

    @Override
    public void onRecordInit(int feature, JSONObject appParams) {
        Bundle mediaParam;

        // If permission is missing, the permission callback is handed the same feature and
        // parameters. Open failures are only printed. In every branch eventListener.onRecordInit
        // is still called afterwards.
        if (feature == 1) {
            if (SdkHelper.checkPermissions(Manifest.permission.RECORD_AUDIO)) {
                try {
                    mediaParam = jsonToBundle(appParams.getJSONObject("data"));
                    captureMedia.clearChain(feature);
                    captureMedia.createFilters(FilterManager.getAudioRecordFeature());
                    captureMedia.setRecordCallback(feature, eventListener);
                    captureMedia.openChain(feature, fillMediaBundle(feature, mediaParam));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                listener.requestPermissions(new AudioPermissionCallback(this, feature, appParams), SdkHelper.getMicPermissions());
            }
        } else if (feature == 2) {
            if (SdkHelper.checkPermissions(Manifest.permission.CAMERA)) {
                try {
                    mediaParam = jsonToBundle(appParams.getJSONObject("data"));
                    captureMedia.clearChain(feature);
                    captureMedia.createFilters(FilterManager.getCameraRecordFeature());
                    captureMedia.setRecordCallback(feature, eventListener);
                    captureMedia.openChain(feature, fillMediaBundle(feature, mediaParam));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Preview binding happens even if opening the capture chain threw above.
                if (SdkHelper.getSdkSettings().isCameraOn() && view != null) {
                    captureMedia.bindCameraView(view);
                }
            } else {
                listener.requestPermissions(new VideoPermissionCallback(this, feature, appParams), SdkHelper.getMicPermissions());
            }
        }
        if (eventListener != null)
            eventListener.onRecordInit(feature);
    }

    @Override
    public final void onFrame(int feature, FrameSample frame) {
        playerMedia.process(feature, frame);
    }

    @Override
    public final void onStream(int feature, StreamSample sample) {
        playerMedia.process(feature, sample);
        if (listener != null)
            listener.onStreamSample(feature, sample);
    }

    @Override
    public final void onMediaInit(int feature, MediaInfo mediaInfo) {
        Bundle extraParam = mediaInfo.toBundle(feature, new Bundle());
        // The play chain is rebuilt only when the feature has flag 1 set and the filter mode has
        // changed since setup or the last rebuild.
        if (AcsCore.isFlag1Set(feature)) {
            int mediaMode = FilterManager.getAudioPlayFeature();
            if (this.mediaMode != mediaMode) {
                playerMedia.clearChain(feature);
                this.mediaMode = mediaMode;
                playerMedia.createFilters(this.mediaMode);
            }
        }
        playerMedia.openChain(feature, fillPlayBundle(feature, extraParam));
    }

    private static Bundle fillPlayBundle(int feature, Bundle mediaParam) {
        SdkSettings.PerfFlags perfFlags = SdkHelper.getSdkSettings().getPerfFlags();
        boolean legacyAudio = perfFlags.isLegacyAudio;
        if (legacyAudio)
            mediaParam.putBoolean("mediaCodecForceSyncMode", legacyAudio);
        if (feature == 2) {
            boolean legacyVideo = perfFlags.isLegacyVideo;
            if (legacyVideo)
                mediaParam.putBoolean("mediaCodecDisableRotation", legacyVideo);
            boolean glesYuv = perfFlags.glesYuv;
            if (glesYuv)
                mediaParam.putBoolean("GLESYuv", glesYuv);
        }
        // If the media info has no "codec" entry, Bundle.getInt returns 0, and the mime is looked
        // up for 0.
        mediaParam.putString("mime", MediaFilter.mimeFromType(mediaParam.getInt("codec")));
        return mediaParam;
    }

    @Override
    public void onRecordStart(int feature) {
        // The camera-on setting picks which chain gets the UI callback. onRecordDeinit and
        // handleBindView use the same test, so the three must stay in step.
        captureMedia.startChain(feature);
        if (feature == 2) {
            if (SdkHelper.getSdkSettings().isCameraOn())
                captureMedia.setUiCallback(feature, streamListener);
            else
                playerMedia.setUiCallback(feature, streamListener);
        }
    }

    public final synchronized boolean setup(PlayerListener listener, EventListener eventListener) {
        Log2.warn(TAG, "[setup] mState = " + getStateName());
        // Setup is allowed only from NONE or RELEASE. State becomes SETUP before the message is
        // queued, so a second call fails right away.
        if (state == 0 || state == 5) {
            this.listener = listener;
            this.eventListener = eventListener;
            if (!daemonThread.isAlive()) {
                daemonThread.start();
                playerHandler = new Handler(daemonThread.getLooper(), this);
                networkRequester = new ExtendHandler(AppInitializer.getContext(), playerHandler);
            }
            state = 1;
            // Returns whether MSG_SETUP was queued, not whether setup worked.
            return playerHandler.sendEmptyMessage(MSG_SETUP);
        }
        return false;
    }

    protected void handlePlayerSetup() {
        Log2.info(TAG, "[handlePlayerSetup] enter");
        PlayerFeature.setupMediaDefaults();
        PlayerFeature.setupMediaTracks();
        mediaMode = FilterManager.getAudioPlayFeature();
        playerMedia.createFilters(mediaMode);
        playerMedia.createFilters(FilterManager.getVideoPlayFeature());
        playerMedia.setPlayCallback(2, listener);
        Log2.info(TAG, "[handlePlayerSetup] leave");
    }

    public final synchronized void terminate(boolean terminated) {
        Log2.info(TAG, "[terminate] mState = " + getStateName() + ", close = " + terminated);
        // Works from SETUP, LAUNCH or PLAYING. State is set to TERMINATE at once, so repeated
        // calls, including those from reportError, queue nothing more.
        if (state == 1 || state == 2 || isPlaying()) {
            if (terminated)
                PlayerFeature.getInstance().stop(17, null);
            if (daemonThread.isAlive()) {
                state = 4;
                // An empty MSG_BIND_VIEW carries a null view, so the view is unbound before
                // terminate and release run, in that order.
                playerHandler.sendEmptyMessage(MSG_BIND_VIEW);
                playerHandler.sendEmptyMessage(MSG_TERMINATE);
                playerHandler.sendEmptyMessage(MSG_RELEASE);
            }
        }
    }

    protected void handlePlayerTerminate() {
        Log2.info(TAG, "[handlePlayerTerminate] enter");
        SensorControl.stopAll();
        // Callbacks are cleared before the chains are interrupted and the adapter quits.
        playerMedia.clearPlayCallback(1);
        playerMedia.clearPlayCallback(2);
        playerMedia.clearUiCallback(2);
        playerMedia.interrupt(1);
        playerMedia.interrupt(2);
        captureMedia.clearRecordCallback(1);
        captureMedia.clearRecordCallback(2);
        captureMedia.clearUiCallback(2);
        captureMedia.interrupt(1);
        captureMedia.interrupt(2);
        PlayerFeature.getInstance().quit();
        perflogUploader = null;
        // Orientation goes back to -1 and paused to false, so the next launch starts clean.
        orientation = -1;
        paused = false;
        state = 4;
        Log2.info(TAG, "[handlePlayerTerminate] leave");
    }

    public final synchronized boolean bindView(View view) {
        Log2.info(TAG, "[bindview] mState = " + getStateName() + ", " + view);
        // Accepted in any state except NONE while the thread is running, including before launch.
        // The view is stored here, and launch() binds it again. Passing the view that is already
        // bound does nothing and returns false.
        if (!(state == 0 || !daemonThread.isAlive())) {
            if (view != this.view) {
                this.view = view;
                return playerHandler.sendMessage(Message.obtain(null, MSG_BIND_VIEW, view));
            }
        }
        return false;
    }

    protected void handleBindView(View view) {
        Log2.info(TAG, "[handleBindView] enter. " + view);
        if (SdkHelper.getSdkSettings().isCameraOn())
            captureMedia.bindCameraView(view);
        else
            playerMedia.bindVideoView(view);
        Log2.info(TAG, "[handleBindView] leave. " + view);
    }

    public final void close() {
        terminate(true);
    }

    public final boolean isPlaying() {
        return state == 3;
    }

    public final boolean isPaused() {
        return paused;
    }

    /**
     * Mask 3 sets both bits, so playback and capture are paused together.
     */
    public final void pause(boolean changed) {
        pause(changed, 3);
    }

    /**
     * Bit 2 controls playback and bit 1 controls capture; see handlePlayerPause. Ignored unless
     * PLAYING. This method is not synchronized.
     */
    public final void pause(boolean paused, int mask) {
        Log2.warn(TAG, "[pause] mState = " + getStateName());
        if (!isPlaying() || !daemonThread.isAlive()) return;
        playerHandler.sendMessage(Message.obtain(null, MSG_PAUSE, paused ? 1 : 0, mask));
    }

    private void handleRecordFinish(int feature, String status) {
        try {
            if (feature == 2 && perflogUploader != null) {
                // The status text is split on ';', and its first field is taken as the recorded
                // file path. Only feature 2 is handled.
                String[] result = status.split(";");
                File file = new File(result[0]);
                perflogUploader.uploadLog(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void registerHandler(String service, ResultCallback<JSONObject> handler) {
        ExtendHandler networkRequester = this.networkRequester;
        if (networkRequester == null) return;
        networkRequester.registerHandler(service, handler);
    }

    /**
     * Only the video feature is switched, and only when its socket type isn't 1 already. Returns
     * true only when a switch was made.
     */
    protected boolean switchSocketType(int feature) {
        if (feature == 2) {
            AcsConfigEx.AcsCfgNetwork network = AcsConfigEx.getNetwork();
            int videoSockType = network.videoSockType;
            if (videoSockType != 1) {
                String vSockType = network.vSockType;
                AcsConfigEx.setSocketType(feature, 1);
                Log2.info(TAG, "vsockType: " + vSockType + " --> " + AcsConfigEx.getNetwork().vSockType);
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onMediaDeinit(int feature) {
        playerMedia.quit(feature);
    }

    @Override
    public void onRecordDeinit(int feature) {
        if (feature == 2) {
            if (SdkHelper.getSdkSettings().isCameraOn())
                captureMedia.clearUiCallback(feature);
            else
                playerMedia.clearUiCallback(feature);
        }
        captureMedia.clearRecordCallback(feature);
        captureMedia.quit(feature);
        captureMedia.clearChain(feature);
        if (eventListener != null)
            eventListener.onRecordStop(feature);
    }

    protected void handleStatus(int type, int feature, AcsPlayer.AcsArgs args) {
        int code = args.code;
        switch (code) {
            case 13:
                Log2.info(TAG, "-- onInitialized --");
                if (listener != null)
                    listener.onInitialized();
                break;
            case 5:
                checkAdminState();
                SensorControl.notifyLocation();
                break;
            case 15:
                // The first frame starts the MTU probe, and status 14 cancels it.
                mtuRetryCount = 0;
                playerHandler.sendEmptyMessage(MSG_PROBE_MTU);
                Log2.info(TAG, "-- onFirstFrame --");
                if (listener != null)
                    listener.onFirstFrame();
                SensorControl.notifyLocation();
                AcsInputEx.resetFromVersion();
                break;
            case 14:
                playerHandler.removeMessages(MSG_PROBE_MTU);
                Log2.info(TAG, "-- onTerminated --");
                if (listener != null)
                    listener.onTerminated();
                break;
            case 24:
                playerHandler.sendEmptyMessage(MSG_RESET_CODEC);
                break;
            case 27:
                playerMedia.changeCodec(feature, args.value);
                break;
            case 31:
                playerMedia.setBuffering(2);
                break;
            case -999:
                // The return value is ignored. The error below is reported whether or not the
                // socket type changed.
                switchSocketType(feature);
                reportErrorResource(args.code, R.string.conn_fail);
                break;
            case -993:
                reportErrorResource(code, R.string.conn_fail);
                break;
            // Every error case goes through reportError. Only the first one after a launch reaches
            // the listener and the UI, and it also triggers terminate.
            case 2:
            case -995:
            case -994:
                reportErrorResource(code, R.string.conn_broken);
                break;
            case 17:
                reportErrorResource(code, R.string.user_close);
                break;
            case -989:
                reportError(code, args.value + "," + args.msg);
                break;
            case 1001:
                reportErrorResource(code, R.string.invalid_version);
                break;
            case 1015:
                reportErrorResource(code, R.string.invalid_vport);
                break;
            case 1016:
                reportErrorResource(code, R.string.invalid_license);
                break;
            case 1006:
                reportErrorResource(code, R.string.invalid_token);
                break;
            case -996:
                reportErrorResource(code, R.string.platform_busy);
                break;
            case 1003:
            case 1004:
                reportErrorResource(code, R.string.launch_app_fail);
                break;
            case 1007:
            case 1008:
                reportErrorResource(code, R.string.service_error);
                break;
            case 6:
                // Here the error is reported under the reason in args.value, not under code 6. An
                // empty args.msg is replaced by the matching string resource.
                int reason = args.value;
                if (reason == 1009) {
                    String msg = args.msg;
                    if (TextUtils.isEmpty(msg)) msg = AppInitializer.getContext().getString(R.string.admin_lost);
                    reportError(reason, msg);
                } else if (reason == 1011) {
                    String msg = args.msg;
                    if (TextUtils.isEmpty(msg)) msg = AppInitializer.getContext().getString(R.string.duplicated_user);
                    reportError(reason, msg);
                } else if (reason == 1013) {
                    String msg = args.msg;
                    if (TextUtils.isEmpty(msg)) msg = AppInitializer.getContext().getString(R.string.kicked_out);
                    reportError(reason, msg);
                } else if (reason == 1014) {
                    String msg = args.msg;
                    if (TextUtils.isEmpty(msg)) msg = AppInitializer.getContext().getString(R.string.service_busy);
                    reportError(reason, msg);
                } else if (reason == -998) {
                    String msg = args.msg;
                    if (TextUtils.isEmpty(msg)) msg = AppInitializer.getContext().getString(R.string.service_error);
                    reportError(reason, msg);
                } else {
                    String msg = args.msg;
                    if (TextUtils.isEmpty(msg)) msg = AppInitializer.getContext().getString(R.string.unknown_error);
                    reportError(reason, msg);
                }
                break;
            case 18:
                captureMedia.requestIframe();
                break;
            case 10: {
                MediaInfo mediaInfo = PlayerFeature.getInstance().readProfile(2);
                // Runs only when the profile orientation is positive. Otherwise the last value
                // stays, which is -1 after terminate.
                if (mediaInfo.orientation > 0) {
                    // peer display rotation in the high byte, stream orientation in the low byte
                    int orientation = PlayerConfig.getPeerDisplayRotation() << 8;
                    // For example, peer rotation 1 and stream orientation 2 give 0x0102, which is
                    // 258.
                    orientation = (orientation & 0xFF00) | (mediaInfo.orientation & 0xFF);
                    this.orientation = orientation;
                    playerMedia.setOrientation(mediaInfo.frameOrientation, this.orientation);
                    if (listener != null)
                        listener.onDisplayChanged(this.orientation);
                }
                break;
            }
            case 11:
            case 2106:
                networkRequester.dispatch(args.msg);
                break;
            case 25: {
                networkRequester.dispatchFiltered(args.msg);
                break;
            }
            case 2001:
                handlePlayerProfile(args.msg);
                break;
            case 29:
                handleRecordFinish(feature, args.msg);
                break;
            case 26:
                postUiMessage(Message.obtain(null, 1213, args.msg));
                break;
            case 2008:
                postUiMessage(Message.obtain(null, 1217, args.msg));
                break;
            case 28:
            case 30:
                postUiMessage(Message.obtain(null, 1219, args.msg));
                break;
            case 2102:
                handleChatMessage(args.msg);
                break;
            case 2004:
                handleAdShown(args.msg);
                break;
        }
    }

    private void handleAdShown(String info) {
        try {
            JSONObject adInfo = new JSONObject(info);
            int shown = adInfo.getInt("shown");
            if (shown > 0) {
                postUiMessage(Message.obtain(null, 1218));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleChatMessage(String data) {
        try {
            JSONObject root = new JSONObject(data);
            ChatMessage chatMessage = new ChatMessage();
            JSONObject params = root.getJSONObject("data");
            chatMessage.id = params.getInt("id");
            chatMessage.uid = params.getString("uid");
            String text = params.getString("text");
            // The decoded bytes are turned into text with the platform default charset.
            chatMessage.text = new String(Base64.decode(text, Base64.DEFAULT));
            if (listener != null)
                listener.onChatMessage(chatMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handlePlayerProfile(String msg) {
        try {
            JSONObject json = new JSONObject(msg);
            // The profile is saved and forwarded to the UI only when it has a "player" key.
            // commit() writes to disk at once, on the player thread.
            boolean hasPlayer = json.has("player");
            if (hasPlayer) {
                SharedPreferences sharedPreferences = SdkHelper.getPreferences();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("playerProfile", msg);
                editor.commit();
                postUiMessage(Message.obtain(null, 1208, msg));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected boolean handlePlayerLaunch(Bundle paramv) {
        Log2.info(TAG, "[handlePlayerLaunch] enter. " + paramv);
        LocationControl.requestFix();
        NetworkProbe.reportDeviceInfo();
        // An empty userId falls back to the cached box id, and empty pkgs to a string resource.
        if (TextUtils.isEmpty(paramv.getString("userId")))
            paramv.putString("userId", DeviceHelper.getCachedBoxId());
        if (TextUtils.isEmpty(paramv.getString("pkgs"))) {
            paramv.putString("pkgs", AppInitializer.getContext().getString(R.string.app_qcom));
        }
        SdkSettings.applyPerfOptions(paramv);
        // A new perflogUploader is made for each launch. Terminate sets it to null, and after that
        // record-finish events are skipped.
        perflogUploader = new PerflogUploader(AppInitializer.getContext(), paramv);
        SensorControl.setPaused(false);
        PlayerConfig.applyBundle(paramv);
        boolean success = PlayerFeature.getInstance().launch(paramv, playerHandler);
        Log2.info(TAG, "IPlayer.launch(" + PlayerFeature.getFeatureType() + ") = " + success);
        // On success the clock for getElapsedTimeText starts. On failure error -1000 is reported,
        // which terminates the session.
        if (success) {
            state = 3;
            startTime = System.currentTimeMillis();
        } else {
            reportErrorResource(-1000, R.string.invalid_params);
        }
        Log2.info(TAG, "[handlePlayerLaunch] leave. " + paramv);
        return state == 3;
    }

    protected void handlePlayerPause(boolean paused, int mask) {
        Log2.info(TAG, "[handlePlayerPause] enter. " + paused);
        if ((mask & 2) == 2) {
            this.paused = paused;
            SensorControl.setPaused(paused);
            // Chains are switched only if the adapter accepted the pause. A key frame is requested
            // on resume.
            if (PlayerFeature.getInstance().pause(paused)) {
                playerMedia.setEnabled(1, paused);
                playerMedia.setEnabled(2, paused);
                if (!paused)
                    PlayerFeature.getInstance().requestIframe();
            }
        }
        if ((mask & 1) == 1) {
            captureMedia.setEnabled(1, paused);
            captureMedia.setEnabled(2, paused);
        }
        Log2.info(TAG, "[handlePlayerPause] leave. " + paused);
    }

    protected void handlePlayerRelease() {
        Log2.info(TAG, "[handlePlayerRelease] enter");
        playerMedia.clearChain(1);
        playerMedia.clearChain(2);
        // Pending codec-reset and MTU-probe messages are dropped so they don't run after
        // release. State RELEASE lets setup() be called again.
        playerHandler.removeMessages(MSG_RESET_CODEC);
        playerHandler.removeMessages(MSG_PROBE_MTU);
        MediaCleaner.release();
        mtuRetryCount = 0;
        state = 5;
        Log2.info(TAG, "[handlePlayerRelease] leave");
    }

    public final synchronized boolean launch(Bundle bundle) {
        Log2.info(TAG, "[launch] mState = " + getStateName());
        // Callbacks are registered even when the state check below fails.
        PlayerFeature.getInstance().setPlayCallback((AcsPlayer.PlayCallback) this);
        PlayerFeature.getInstance().setRecordCallback((AcsPlayer.RecordCallback) this);
        // Launch is accepted only in SETUP. State becomes LAUNCH at once, so a second call fails.
        if (state == 1 && daemonThread.isAlive()) {
            AcsInput.resetTimers();
            state = 2;
            errorCode = 0;
            Message msg = Message.obtain();
            msg.what = MSG_LAUNCH;
            // The message gets its own Bundle, so later changes to the caller's bundle don't
            // affect the queued launch. handlePlayerLaunch adds its defaults to this copy.
            msg.setData(new Bundle(bundle));
            // Queued before MSG_LAUNCH, so a view bound before launch is attached first.
            if (view != null) {
                Log2.info(TAG, "[launch] rebind " + view);
                playerHandler.sendMessage(Message.obtain(null, MSG_BIND_VIEW, view));
            }
            return playerHandler.sendMessage(msg);
        }
        return false;
    }
}
