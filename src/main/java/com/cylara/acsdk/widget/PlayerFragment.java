/*
 * Hosts the video view of a PlayerDaemon and, on the UI thread, acts on the messages the player
 * posts to this fragment's Handler: orientation changes, first frame, frame-state changes,
 * timeouts, network and profile text, injected key and touch samples, and warnings. onViewCreated
 * picks the surface or texture view from the render mode, loads the flags that initialize stored
 * in preferences, and builds the reusable dialogs and toast. Each change in the root's size goes
 * through onLayoutChange to layoutVideo, which either stretches the view or fits the stream's
 * aspect in the center, then reports the shown size to AcsInput. bindPlayer passes both the
 * handler (made in onCreate) and videoView (set in onViewCreated) to the player, and
 * onActivityCreated and the first-frame message bind the view again. onPause schedules a delayed
 * pause and an idle timeout that onResume cancels; onDestroy closes the player and drops all
 * pending messages.
 */
package com.cylara.acsdk.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.media.MediaHelper;
import com.cylara.acsdk.media.MediaSettings;
import com.cylara.utils.DaemonService;
import com.cylara.utils.Logger;
import com.sq.sdk.zennorio.R;
import ixdevia.ixdevia.control.SdkHelper;
import zennorio.sdk.core.player.PlayerDaemon;

import org.json.JSONObject;

public final class PlayerFragment extends Fragment implements Handler.Callback, View.OnClickListener, AdapterView.OnItemSelectedListener, View.OnLayoutChangeListener {

    /**
     * Called from the fragment's own onPause and onResume, each time after the superclass call.
     */
    public interface FragmentListener {
        public void onPause();

        public void onResume();
    }

    /**
     * Receives View.VISIBLE or View.GONE from setProgressBarVisible, which may post the VISIBLE
     * call after a delay.
     */
    public interface OnProgressBarListener {
        public void onProgressBarVisible(int visible);
    }

    /**
     * The hash code in the tag tells apart log lines from separate instances.
     */
    private final String logTag = "PlayerFragment" + hashCode();
    /**
     * Created in onCreate with this fragment as callback and nulled in onDestroy; bindPlayer hands
     * it to the player, so the player's messages arrive in handleMessage.
     */
    Handler handler;
    PlayerDaemon player;
    SettingsFragment settingsFragment;
    /**
     * handleMessage passes each message to this callback after its own handling and returns the
     * callback's result, or true when none is set.
     */
    private Handler.Callback callback;
    private FragmentListener fragmentListener;
    private OnProgressBarListener progressBarListener;
    private View videoView;
    /**
     * Root size last seen by onLayoutChange; onViewCreated resets it to 0 so the first real layout
     * always counts as a change.
     */
    private int layoutWidth, layoutHeight;
    /**
     * All set to -1 by onViewCreated: the packed orientation code last applied, the last
     * frame-aspect id from the profile message, and the last arg1 of a frame-changed message.
     */
    private int currentOrientation, profileId, frameState;
    private Toast toast;

    private TextView titleText, profileText, networkText, detailText, loadingText;
    private SoftInputView softInputView;
    private AlertDialog infoDialog, confirmDialog;
    private boolean alertEnabled, stretchEnabled, softInputEnabled, autoRotate;
    /**
     * onViewCreated loads this from preferences, and the later onStart clears it when the SDK
     * settings disable the progress bar.
     */
    private boolean progressBarEnabled = true;
    /**
     * Cached version text for the detail line; onStart clears it and message 1207 loads it again
     * when it is empty.
     */
    private String detailInfo;

    /**
     * Registered with PlayerFeature in onResume only while playing, and unregistered in onPause
     * and onDestroy.
     */
    private final AcsPlayer.CtrlCallback ctrlCallback = new FragmentCtrlCallback(this);
    /**
     * Passed as the OK action for the terminate and warning alerts.
     */
    private final DialogInterface.OnClickListener finishListener = new FinishClickListener(this);
    private final DialogInterface.OnClickListener rebootListener = new RebootConfirmListener(this);
    /**
     * Installed as progressBarListener by setProgressBar during onViewCreated.
     */
    private final OnProgressBarListener progressListener = new ProgressBarVisibilityListener(this);
    View progressBarLayout;
    /**
     * Static, so it is shared by every instance; when alerts are disabled and this is set, the
     * alert methods run their listener at once with a null dialog and button 0.
     */
    public static boolean skipDialogs;

    /**
     * Reads the flag that initialize writes; false when it was never written.
     */
    public static boolean activityAutoRotate() {
        return SdkHelper.getPreferences().getBoolean("activityAutoRotate", false);
    }

    /**
     * Shows the string returned by the native call in the info dialog, with no action on OK.
     */
    final void connectConsumer() {
        showInfoDialog(AcsConfigEx.nativeMakeConsumer(), null);
    }

    final void connectProducer() {
        showInfoDialog(AcsConfigEx.nativeGetPushProducer(), null);
    }

    /**
     * Fits the stream's aspect inside widthVideo x heightVideo. Without autoRotate the stream is
     * always taken as portrait (smaller side as width); with it, the profile's orientation
     * decides. Example: profile 1280x720, no autoRotate, root 1080x1700: 720x1280 gives specAspect
     * 1.7778, and 1080 * 1.7778 = 1920 > 1700, so the width becomes 1700 / 1.7778 = 956.25, giving
     * 956x1700. With a 1080x1920 root, 1920 is not above 1920, so the view is 1080x1920.
     */
    private void layoutCentered(int widthVideo, int heightVideo) {
        Logger.errorf(logTag, "-- centerInParent(%d, %d) --", widthVideo, heightVideo);
        MediaInfo profile = PlayerFeature.getInstance().readProfile(2);
        Logger.info(logTag, "orientation=" + profile.orientation + ", mAutoRotate=" + autoRotate);
        int video_width, video_height;
        if (autoRotate) {
            if (profile.orientation == Configuration.ORIENTATION_PORTRAIT) {
                video_width = Math.min(profile.width, profile.height);
                video_height = Math.max(profile.width, profile.height);
            } else {
                video_width = Math.max(profile.width, profile.height);
                video_height = Math.min(profile.width, profile.height);
            }
        } else {
            video_width = Math.min(profile.width, profile.height);
            video_height = Math.max(profile.width, profile.height);
        }

        // A zero or negative size on either side returns before the layout is touched, so the view
        // keeps its previous params.
        if (widthVideo <= 0 || heightVideo <= 0 || video_width <= 0 || video_height <= 0)
            return;

        // specAspect is height over width, so the product below is the height the view needs at
        // full width, despite the variable's name.
        float specAspect = (float) video_height / video_width;
        float viewWidth = widthVideo * specAspect;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        if ((int) viewWidth > heightVideo) {
            viewWidth = heightVideo / specAspect;
            // Adds 1 only when the fraction is above 0.5, so 956.5 becomes 956 and 956.6 becomes
            // 957.
            params.width = (int) viewWidth + (viewWidth - (int) viewWidth > 0.5 ? 1 : 0);
            params.height = heightVideo;
        } else {
            params.width = widthVideo;
            params.height = (int) viewWidth + (viewWidth - (int) viewWidth > 0.5 ? 1 : 0);
        }
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        Logger.errorf(logTag, "setLayoutParams(%d, %d)", params.width, params.height);
        videoView.setLayoutParams(params);
        applyTextureTransform(params.width, params.height);
        // The size reported to AcsInput is the centered view size, not the root size.
        AcsInput.setViewSize(params.width, params.height);
    }

    /**
     * Fills the parent, but the transform and the input size use the cached layoutWidth and
     * layoutHeight, so those must already hold the current root size.
     */
    private void layoutFullScreen() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;

        Logger.errorf(logTag, "setLayoutParams(%d, %d)", params.width, params.height);
        videoView.setLayoutParams(params);
        applyTextureTransform(layoutWidth, layoutHeight);
        AcsInput.setViewSize(layoutWidth, layoutHeight);
    }

    /**
     * stretchEnabled comes from preferences; in stretch mode the arguments are ignored.
     */
    private void layoutVideo(int widthVideo, int heightVideo) {
        if (stretchEnabled)
            layoutFullScreen();
        else
            layoutCentered(widthVideo, heightVideo);
    }

    /**
     * Stores the five flags with apply(), which writes in the background; onViewCreated reads
     * them, so they affect only views created after this call.
     */
    public static void initialize(boolean rotate, boolean alert, boolean stretch, boolean input, boolean progress) {
        SharedPreferences.Editor editor = SdkHelper.getPreferences().edit();
        editor.putBoolean("activityAutoRotate", rotate);
        editor.putBoolean("fragmentEnableAlert", alert);
        editor.putBoolean("fragmentEnableStretch", stretch);
        editor.putBoolean("fragmentEnableSoftInput", input);
        editor.putBoolean("fragmentEnableProgressBar", progress);
        editor.apply();
    }

    /**
     * Sets a matrix only for a texture view, with the transform option on and render mode 102;
     * otherwise no transform is set here and the view keeps whatever it had.
     */
    private void applyTextureTransform(int widthView, int heightView) {
        if (videoView instanceof TextureView
                && SdkHelper.getSdkSettings().getRenderOptions().transformEnabled
                && MediaSettings.getRenderMode() == 102) {
            MediaInfo profile = PlayerFeature.getInstance().readProfile(2);
            Matrix transformMatrix = MediaHelper.getTransformMatrix(profile, autoRotate, widthView, heightView);
            ((TextureView) videoView).setTransform(transformMatrix);
        }
    }

    /**
     * A PlayerDaemon is bound to this fragment's handler and video view; any other argument, null
     * included, unbinds the current player, if there is one, and drops it.
     */
    public final void bindPlayer(Object obj) {
        Logger.info(logTag, "-- bindPlayer --" + obj);
        if (obj instanceof PlayerDaemon) {
            player = (PlayerDaemon) obj;
            player.setUiHandler(handler);
            player.bindView(videoView);
        } else if (null != player) {
            player.bindView(null);
            player.setUiHandler(null);
            player = null;
        }
    }

    /**
     * The code packs the screen angle in bits 8 to 15 and the video orientation in bits 0 to 7;
     * for 0x0102 that is angle 1 and orientation 2. Negative codes, such as the initial -1, are
     * ignored, as is any call without a player or with the preference off.
     */
    public void changeActivityOrientation(Activity activity, int orientation) {
        if (activityAutoRotate() && orientation >= 0 && player != null) {
            int screenAngle = (orientation >> 8) & 0xFF;
            int videoOrientation = orientation & 0xFF;
            int result = MediaHelper.nativeGetActivityOrientation(videoOrientation, screenAngle);
            String videoOrientationStr = MediaHelper.orientationName(videoOrientation);
            String screenAngleStr = MediaHelper.rotationName(screenAngle);
            String resultStr = MediaHelper.screenName(result);
            Logger.info(logTag, "nativeGetActivityOrientation(" + videoOrientation + ":" + videoOrientationStr + ", " + screenAngle + ":" + screenAngleStr + ") = " + result + ":" + resultStr);
            activity.setRequestedOrientation(result);
        }
    }

    /**
     * Volume keys are not sent to the video view; every other key is.
     */
    public void dispatchKeyEvent(KeyEvent event) {
        int eventKeyCode = event.getKeyCode();
        if (eventKeyCode != KeyEvent.KEYCODE_VOLUME_DOWN && eventKeyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            videoView.dispatchKeyEvent(event);
        }
    }

    public final PlayerDaemon getPlayer() {
        return player;
    }

    //
    // Begin of Handler.Callback interface
    //
    @Override
    public boolean handleMessage(Message msg) {
        // Each case breaks out rather than returning, so every message, handled or not, also
        // reaches the forwarding step at the end.
        switch (msg.what) {
            case 1210: // MSGID_UI_ORIENTATION
                Logger.info(logTag, "MSGID_UI_ORIENTATION(" + player + ", " + handler + ") " + msg.arg1 + ", mAutoRotate=" + autoRotate);
                // Acts only on a change; since currentOrientation starts at -1, the first real
                // orientation always applies.
                if (msg.arg1 != currentOrientation) {
                    currentOrientation = msg.arg1;
                    changeActivityOrientation(getActivity(), currentOrientation);
                    refreshVideoLayout();
                }
                break;
            case 1201: // MSGID_UI_TERMINATE
                Logger.info(logTag, "MSGID_UI_TERMINATE(" + player + ", " + handler + ") " + msg.obj);
                showAlertDialog((String) msg.obj, finishListener);
                break;
            case 1202: // MSGID_UI_FIRST_FRAME
                Logger.info(logTag, "MSGID_UI_FIRST_FRAME(" + player + ", " + handler + ")");
                // The view is bound again here because a bind made before the view existed would
                // have passed null.
                if (null != player)
                    player.bindView(videoView);
                refreshVideoLayout();
                // The playing session is kept alive in the background by the daemon service.
                DaemonService.start(getActivity(), R.drawable.ic_player_daemon, getString(R.string.app_name), null);
                break;
            case 1203: { // MSGID_UI_FRAME_CHANGED
                // With no player, the state counts as paused.
                boolean paused = (player == null) || player.isPaused();
                Logger.info(logTag, "MSGID_UI_FRAME_CHANGED(" + player + ", " + handler + ") " + msg.arg1 + ", paused=" + paused + ", mFrameVisible=" + frameState);
                if (null != handler) {
                    if (!paused) {
                        // A drop to 0 from any other state, the initial -1 included, arms a 10 s
                        // loading timeout (7001); a further 0 does not restart it, and a positive
                        // value cancels it. While paused the timeout is cancelled and frameState
                        // is left unchanged.
                        if (msg.arg1 == 0 && frameState != 0) {
                            handler.removeMessages(7001);
                            handler.sendEmptyMessageDelayed(7001, 10000L);
                        } else if (msg.arg1 > 0) {
                            handler.removeMessages(7001);
                        }
                        frameState = msg.arg1;
                    } else {
                        handler.removeMessages(7001);
                    }
                }
                // A 0 shows the bar after 1 s; any other value hides it at once and cancels a
                // pending show.
                setProgressBarVisible(msg.arg1 == 0, 1000);
                break;
            }
            case 7001: // UIERR_LOADING_TIMEOUT
                Logger.info(logTag, "UIERR_LOADING_TIMEOUT(" + player + ", " + handler + ")");
                // Posted by the frame-changed case 10 s after frames stopped.
                if (player != null)
                    player.reportErrorResource(msg.what, R.string.poor_network);
                break;
            case 1211: // MSGID_UI_PAUSE_DELAYED
                Logger.info(logTag, "MSGID_UI_PAUSE_DELAYED(" + player + ", " + handler + ")");
                // Posted by onPause 1 s after the pause; onResume removes it if the user returns
                // sooner.
                if (player != null)
                    player.pause(true);
                break;
            case 7000: // UIERR_PAUSE_TIMEOUT
                Logger.info(logTag, "UIERR_PAUSE_TIMEOUT(" + player + ", " + handler + ")");
                // Posted by onPause after the appIdleTimeout preference in ms (default 180000,
                // i.e. 3 minutes).
                if (player != null)
                    player.reportErrorResource(msg.what, R.string.background_timeout);
                break;
            case 1220: // delayed display of the progress bar
                setProgressBarVisible(true, 0);
                break;
            case 1205: { // network configuration
                AcsConfigEx.AcsCfgNetwork network = AcsConfigEx.getNetwork();
                // Shows address, audio port and socket type, video port and socket type, and MTU,
                // in that order.
                titleText.setText(String.format("%s,%d(%s),%d(%s),%d", network.address, network.audioPort, network.aSockType, network.videoPort, network.vSockType, network.mtu));
            }
            break;
            case 1206: { // network statistics
                String graph = (String) msg.obj;
                // Drops everything from the last ", raw" on; "a, raw b" becomes "a". A match at
                // index 0 leaves the text whole.
                int insEnd = graph.lastIndexOf(", raw");
                networkText.setText(insEnd > 0 ? graph.substring(0, insEnd) : graph);
            }
            break;
            case 1207: // periodic refresh of the detail text
                // Reschedules itself every second while the detail text is visible, and stops once
                // it is hidden or the player or handler is gone; triggerDebugPanel starts it
                // again.
                if (player != null && handler != null && detailText.getVisibility() == View.VISIBLE) {
                    if (TextUtils.isEmpty(detailInfo))
                        detailInfo = AcsConfigEx.getVersionInfo();
                    detailText.setText(player.getElapsedTimeText() + " " + detailInfo);
                    handler.sendEmptyMessageDelayed(1207, 1000);
                }
                break;
            case 1208: // player profile
                try {
                    JSONObject json = new JSONObject((String) msg.obj);
                    // Reads player.profile.video from the JSON; any missing key, bad JSON or
                    // non-numeric field lands in the empty catch.
                    String mediaProfile = json.getJSONObject("player").getJSONObject("profile").getString("video");
                    profileText.setText(mediaProfile);
                    // Extract aspect frame parameters and refresh layout if changed.
                    String[] xyParts = mediaProfile.split(",");
                    // Fields 1 and 2 of the comma-separated profile go to translateFrameAspect;
                    // for "a,16,9" those are 16 and 9. The layout is refreshed only for a positive
                    // id that differs from the last one.
                    if (xyParts.length >= 3) {
                        int id = MediaInfo.translateFrameAspect(Integer.valueOf(xyParts[1]), Integer.valueOf(xyParts[2]));
                        if (id > 0 && profileId != id)
                            refreshVideoLayout();
                        profileId = id;
                    }
                } catch (Exception ignored) {
                }
                break;
            case 1214: // layout refresh
                refreshVideoLayout();
                break;
            case 1215: // key input
                try {
                    AcsInput.KeySample keySample = (AcsInput.KeySample) msg.obj;
                    // A wrong object type or a failed conversion is swallowed, and the sample is
                    // dropped.
                    videoView.dispatchKeyEvent(keySample.toKeyEvent());
                } catch (Exception ignored) {
                }
                break;
            case 1216: // touch input
                try {
                    AcsInput.TouchSample touchSample = (AcsInput.TouchSample) msg.obj;
                    MotionEvent motionEvent = touchSample.toMotionEvent();
                    videoView.dispatchTouchEvent(motionEvent);
                    // The event is recycled right after dispatch and is not used again here.
                    motionEvent.recycle();
                } catch (Exception ignored) {
                }

                break;
            case 1217: { // warning message
                try {
                    JSONObject json = new JSONObject((String) msg.obj);
                    // Shown as a refreshable confirm dialog, so it replaces the text of a confirm
                    // dialog already on screen.
                    showAlertDialog(json.optString("message"), finishListener, true);
                } catch (Exception ignored) {
                }
                break;
            }
            case 1218: // soft input request
                // Ignored unless soft input was enabled in preferences.
                if (softInputEnabled)
                    softInputView.show(true);
                break;

            default:
                break;
        }

        // Returns true when no callback is set.
        return callback != null ? callback.handleMessage(msg) : true;
    }

    //
    // End of Handler.Callback interface
    //

    //
    // Begin of lifecycle events
    //
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.info(logTag, "-- onActivityCreated --");
        super.onActivityCreated(savedInstanceState);
        // A retained instance survives activity recreation, so the handler and player outlive the
        // view; the view is bound to the player again below.
        setRetainInstance(true);
        settingsFragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.fragment_settings);
        if (null != settingsFragment) {
            settingsFragment.setPlayer(this);
            // The settings fragment gets a reference to this fragment and starts hidden.
            getFragmentManager().beginTransaction().hide(settingsFragment).commit();  // Initially hide the settings view.
        }

        if (player != null)
            player.bindView(videoView);
    }

    @Override
    public void onAttach(Context activity) {
        Logger.info(logTag, "-- onAttach --");
        super.onAttach(activity);
        boolean isClickListener = activity instanceof View.OnClickListener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Reboot first asks for confirmation; Home and Back go out through
        // AcsInputEx.sendKeyToBoth.
        if (id == R.id.btnReboot) {
            showDialog(getString(R.string.reboot_or_not), rebootListener, true);
        } else if (id == R.id.btnHome) {
            AcsInputEx.sendKeyToBoth(KeyEvent.KEYCODE_HOME);
        } else if (id == R.id.btnBack) {
            AcsInputEx.sendKeyToBoth(KeyEvent.KEYCODE_BACK);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        View root = getView();
        if (null != root) {
            View layoutDebugPanel = root.findViewById(R.id.layout_debug_panel);
            // Clears the debug panel's left and top margins and keeps its right and bottom
            // margins.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutDebugPanel.getLayoutParams();
            params.setMargins(0, 0, params.rightMargin, params.bottomMargin);
            layoutDebugPanel.setLayoutParams(params);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.info(logTag, "-- onCreate --");
        super.onCreate(savedInstanceState);
        // Built without an explicit looper, so it uses the looper of the thread running onCreate.
        handler = new Handler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(logTag, "-- onCreateView --");
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    @Override
    public void onDestroy() {
        Logger.info(logTag, "-- onDestroy --");
        super.onDestroy();
        // Listeners and the control callback are cleared before the player is closed, and all
        // pending messages, delayed timeouts included, are removed last so none runs after
        // destruction.
        callback = null;
        fragmentListener = null;
        progressBarListener = null;
        PlayerFeature.getInstance().setCtrlCallback((AcsPlayer.CtrlCallback) null);
        if (player != null) {
            player.bindView(null);
            player.close();
            player.setUiHandler(null);
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void onDestroyView() {
        Logger.info(logTag, "-- onDestroyView --");
        super.onDestroyView();

        // Both dialogs and the toast were built with the old view's context; onViewCreated builds
        // them again.
        if (infoDialog != null) {
            infoDialog.cancel();
            infoDialog = null;
        }
        if (confirmDialog != null) {
            confirmDialog.cancel();
            confirmDialog = null;
        }
        if (toast != null) {
            toast.cancel();
            toast = null;
        }

        View root = getView();
        if (null != root)
            root.removeOnLayoutChangeListener(this);
    }

    @Override
    public void onDetach() {
        Logger.info(logTag, "-- onDetach --");
        super.onDetach();
    }

    @Override
    public void onItemSelected(AdapterView<?> av, View v, int index, long arg0) {
        PlayerFeature.getInstance().setProfileGroup(index);
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    @Override
    public void onLayoutChange(View v, int l, int t, int r, int b, int oldl, int oldt, int oldr, int oldb) {
        // Only a change in size counts; a move at the same size is ignored.
        int width = r - l;
        int height = b - t;
        if (width != layoutWidth || height != layoutHeight) {
            Configuration config = getResources().getConfiguration();
            Logger.errorf(logTag, "-- onLayoutChange(%d) -- (%d,%d) -> (%d,%d)",
                    config.orientation, oldr - oldl, oldb - oldt,
                    width, height);
            layoutWidth = width;
            layoutHeight = height;
            layoutVideo(layoutWidth, layoutHeight);
        }
    }

    @Override
    public void onPause() {
        Logger.info(logTag, "-- onPause --");
        super.onPause();
        if (null != fragmentListener)
            fragmentListener.onPause();
        PlayerFeature.getInstance().setCtrlCallback((AcsPlayer.CtrlCallback) null);

        // Only when playing: the pause follows 1 s later and the idle error after appIdleTimeout;
        // onResume removes both messages.
        if (null != handler && null != player && player.isPlaying()) {
            handler.sendEmptyMessageDelayed(1211, 1000);
            int pauseTimeout = SdkHelper.getPreferences().getInt("appIdleTimeout", 180000);
            handler.sendEmptyMessageDelayed(7000, pauseTimeout);
        }
    }

    @Override
    public void onResume() {
        Logger.info(logTag, "-- onResume --");
        super.onResume();
        if (fragmentListener != null)
            fragmentListener.onResume();
        // Schedules the bar after 1 s; a frame-changed message with a nonzero state within that
        // second cancels it, so the bar never appears.
        setProgressBarVisible(true, 1000);
        if (handler != null) {
            handler.removeMessages(1211);
            handler.removeMessages(7000);
        }
        // Resumes the player, registers the control callback again and reapplies the activity
        // orientation for the player's current orientation.
        if (null != player && player.isPlaying()) {
            player.pause(false);

            PlayerFeature.getInstance().setCtrlCallback(ctrlCallback);
            changeActivityOrientation(getActivity(), player.getOrientation());
        }
        // Only a texture view is laid out again here, using the cached root size.
        if (videoView instanceof TextureView)
            layoutVideo(layoutWidth, layoutHeight);
    }

    @Override
    public void onStart() {
        Logger.info(logTag, "-- onStart --");
        super.onStart();
        // Runs after onViewCreated, so a disable from the SDK settings overrides the preference
        // value.
        if (SdkHelper.getSdkSettings().isProgressBarDisabled())
            progressBarEnabled = false;
        detailInfo = null;
    }

    @Override
    public void onStop() {
        Logger.info(logTag, "-- onStop --");
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.info(logTag, "-- onViewCreated --");
        View glView = view.findViewById(R.id.surfaceView);
        View texView = view.findViewById(R.id.textureView);
        // Render modes 101 and 106 use the surface view; any other mode uses the texture view,
        // fully transparent when the texture-transparent setting is on.
        if (MediaSettings.getRenderMode() == 101 || MediaSettings.getRenderMode() == 106) {
            videoView = glView;
            glView.setVisibility(View.VISIBLE);
            texView.setVisibility(View.GONE);
        } else {
            videoView = texView;
            glView.setVisibility(View.GONE);
            texView.setVisibility(View.VISIBLE);
            texView.setAlpha(MediaSettings.isTextureTransparent() ? 0F : 1F);
        }
        videoView.setKeepScreenOn(true);

        titleText = view.findViewById(R.id.tvTitle);
        profileText = view.findViewById(R.id.tvProfile);
        networkText = view.findViewById(R.id.tvNetwork);
        detailText = view.findViewById(R.id.tvDetail);
        loadingText = view.findViewById(R.id.tvLoading);

        softInputView = view.findViewById(R.id.softInputView);

        progressBarLayout = view.findViewById(R.id.layout_progbar);

        titleText.setOnLongClickListener(new TitleLongClickListener(this));
        profileText.setOnLongClickListener(new ProfileLongClickListener(this));

        detailText.setOnLongClickListener(new SettingsLongClickListener(this));

        view.findViewById(R.id.btnReboot).setOnClickListener(this);
        view.findViewById(R.id.btnHome).setOnClickListener(this);
        view.findViewById(R.id.btnBack).setOnClickListener(this);

        ((Spinner) view.findViewById(R.id.spinnerProfiles)).setOnItemSelectedListener(this);

        // One builder makes both dialogs: the info dialog has only OK, then adding Cancel gives
        // the confirm dialog. Both share the title and cannot be cancelled.
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setTitle(R.string.info);
        builder.setPositiveButton(R.string.ok, null);
        builder.setCancelable(false);
        infoDialog = builder.create();

        builder.setNegativeButton(R.string.cancel, null);
        confirmDialog = builder.create();

        toast = Toast.makeText(view.getContext(), "", Toast.LENGTH_SHORT);

        // Reset cached layout state; onLayoutChange() only reacts to size differences.
        view.addOnLayoutChangeListener(this);
        // Zero sizes make the next onLayoutChange always lay out again.
        layoutHeight = layoutWidth = 0;
        frameState = profileId = currentOrientation = -1;

        // Acquire values from preferences.
        SharedPreferences preferences = SdkHelper.getPreferences();
        alertEnabled = preferences.getBoolean("fragmentEnableAlert", true);
        stretchEnabled = preferences.getBoolean("fragmentEnableStretch", false);
        softInputEnabled = preferences.getBoolean("fragmentEnableSoftInput", false);
        progressBarEnabled = preferences.getBoolean("fragmentEnableProgressBar", true);
        autoRotate = activityAutoRotate();
        Logger.info(logTag, "enableAlert = " + alertEnabled);
        Logger.info(logTag, "enableStretch = " + stretchEnabled);
        Logger.info(logTag, "enableSoftInput = " + softInputEnabled);
        Logger.info(logTag, "enableProgressBar = " + progressBarEnabled);
        Logger.info(logTag, "autoRotate = " + autoRotate);
        // Must follow the findViewById calls because setProgressBar writes to loadingText.
        setProgressBar(getString(R.string.loading), progressListener);

        // Trigger refresh messages
        handler.sendEmptyMessage(1205);
        // An unset profile is the empty string, which fails JSON parsing in case 1208 and is
        // ignored.
        handler.sendMessage(Message.obtain(null, 1208, preferences.getString("playerProfile", "")));
    }

    //
    // End of lifecycle events
    //

    public void setCallback(Handler.Callback c) {
        // Every message handleMessage receives is forwarded here, and this callback's result
        // becomes handleMessage's result.
        callback = c;
    }

    public void setFragmentListener(FragmentListener listener) {
        fragmentListener = listener;
    }

    /**
     * Uses loadingText, so it works only after onViewCreated.
     */
    public void setProgressBar(String text, OnProgressBarListener listener) {
        loadingText.setText(text);
        progressBarListener = listener;
    }

    /**
     * isShown is also false when an ancestor is hidden. Removing 1207 before posting it keeps only
     * one refresh loop running.
     */
    public void triggerDebugPanel() {
        View debugPanel = getView().findViewById(R.id.layout_debug_panel);
        debugPanel.setVisibility(debugPanel.isShown() ? View.GONE : View.VISIBLE);
        if (debugPanel.getVisibility() == View.VISIBLE) {
            handler.removeMessages(1207);
            handler.sendEmptyMessage(1207);
        }
    }

    public void triggerSoftInput() {
        softInputView.toggle();
    }

    public void triggerVirkeyLayout() {
        View layoutVirkey = getView().findViewById(R.id.layout_virkey);
        layoutVirkey.setVisibility(layoutVirkey.isShown() ? View.GONE : View.VISIBLE);
    }

    /**
     * Uses the root's current size; in stretch mode layoutFullScreen uses the cached size instead.
     */
    private void refreshVideoLayout() {
        View root = getView();
        if (null != root)
            layoutVideo(root.getWidth(), root.getHeight());
        else
            Logger.warn(logTag, "getView() = " + root);
    }

    /**
     * The one confirm dialog is reused and its OK action replaced on each call; a refreshable call
     * replaces the text of a dialog on screen, while any other call is dropped while it is
     * showing.
     */
    private void showDialog(String message, DialogInterface.OnClickListener listener, boolean refreshable) {
        if (null != confirmDialog && (refreshable || !confirmDialog.isShowing())) {
            confirmDialog.setMessage(message);
            confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.ok), listener);
            confirmDialog.show();
        }
    }

    /**
     * Uses the confirm dialog; with alerts off and skipDialogs set, the listener runs at once, and
     * with both off nothing happens.
     */
    private void showAlertDialog(String message, DialogInterface.OnClickListener listener, boolean refreshable) {
        if (alertEnabled)
            showDialog(message, listener, refreshable);
        else if (skipDialogs && null != listener)
            listener.onClick(null, 0);
    }

    /**
     * Same as the overload above, but through the info dialog, which is never refreshed.
     */
    private void showAlertDialog(String message, DialogInterface.OnClickListener listener) {
        if (alertEnabled)
            showInfoDialog(message, listener);
        else if (skipDialogs && null != listener)
            listener.onClick(null, 0);
    }

    /**
     * A second message is dropped while the info dialog is showing.
     */
    private void showInfoDialog(String message, DialogInterface.OnClickListener listener) {
        if (null != infoDialog && !infoDialog.isShowing()) {
            infoDialog.setMessage(message);
            infoDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.ok), listener);
            infoDialog.show();
        }
    }

    /**
     * Each call first cancels a pending delayed show (1220). A show with a positive delay posts
     * 1220, which calls back here with 0; an immediate show is skipped while the activity is null
     * or finishing; a hide is immediate.
     */
    private void setProgressBarVisible(boolean visible, long elapsed) {
        if (progressBarEnabled && progressBarListener != null && handler != null) {
            handler.removeMessages(1220);
            if (visible) {
                if (elapsed <= 0) {
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing())
                        progressBarListener.onProgressBarVisible(View.VISIBLE);
                } else
                    handler.sendEmptyMessageDelayed(1220, elapsed);
            } else
                progressBarListener.onProgressBarVisible(View.GONE);
        }
    }
}
