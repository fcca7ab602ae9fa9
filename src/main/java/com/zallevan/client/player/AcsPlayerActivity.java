/*
 * Hosts the cloud-play screen: onCreate reads launch options from the intent extras, creates a
 * Handler that routes messages to handleMessage, wires the views, binds the PlayerFragment to the
 * AcsPlayerService singleton and starts the loading view. The same handler is given to the loading
 * view and the auth layout, and the message codes it receives drive loading completion,
 * orientation, slot info, the countdown, profile text, permission audits and termination. User
 * setup polls until the slot has a user id, then binds the user list and restores stored slot
 * data. Keys and motion events go first to the gamepad handler, then to the focused view or the
 * player fragment. The exit paths shown here (double back press, message codes 1200 and 1217) end
 * in exitApp.
 */
package com.zallevan.client.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.CloudAppConst;
import com.zallevan.client.utils.Utils;
import com.zallevan.client.utils.notch.NotchScreenManager;
import com.zallevan.client.widget.AuthLayout;
import com.zallevan.client.widget.CloudAppLoadingView;
import com.zallevan.client.widget.HorizontalControlLayout;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.AppInitializer;
import com.cylara.utils.BSLog;
import com.cylara.utils.Log2;
import com.sq.sdk.zennorio.R;
import com.ixdevia.client.playerextra.gamepad.GamepadHandler;
import ixdevia.ixdevia.control.SdkHelper;

import org.json.JSONObject;

public final class AcsPlayerActivity extends Activity implements Handler.Callback, View.OnClickListener, GamepadHandler.Callback {

    private static final String TAG = "AcsPlayerActivity";

    /**
     * Zero means no press recorded yet; handleBackPress compares each new press against this time.
     */
    private long lastBackTime = 0;// 上次点击时间

    private PlayerFragment playerFragment;

    private LinearLayout progressTextContainer;// loading文字

    private CloudAppLoadingView loadingView;

    private View spaceView;

    private Slot slot;

    private Handler handler;

    private TextView shareButton;// 分享按钮

    private TextView exitButton;// 退出按钮

    private TextView countdownText;// 倒计时

    private AuthLayout authLayout;

    private String pkgName;

    private FrameLayout userListView;

    private LinearLayout userList;

    /**
     * Starts at -1 so the first applyOrientation call never matches it and always lays out the
     * screen.
     */
    private int orientation = -1;// 横竖屏

    /**
     * Read from the "fastLaunch" extra in onCreate before initViews hands it to the loading view.
     */
    private boolean fastLaunch = false;

    private PlayDialog exitDialog;// 弹出框
    /**
     * Once set it is never cleared, so showTerminateDialog shows at most one error dialog per
     * activity instance.
     */
    private PlayDialog errorDialog;//错误弹出框

    /**
     * Gates showMenuControl; the menu only appears if the "show_menu" extra was true.
     */
    private boolean showMenu;

    private boolean showProfile;

    private GamepadHandler gamepadHandler = null;

    private TextView profileInfo;
    HorizontalControlLayout menuControlLayout;

    /**
     * Both preference values are Base64-encoded JSON. The current slot info goes to
     * authLayout.sendSlotMessage and the old one to addUsersOld. The method returns early only
     * when both are empty.
     */
    private void loadSlotsInfo() {

        String slotsInfo = SdkHelper.getPreferences().getString("slots_info", "");
        String slotsInfoOld = SdkHelper.getPreferences().getString("slots_info_old", "");
        if (TextUtils.isEmpty(slotsInfo) && TextUtils.isEmpty(slotsInfoOld)) {
            return;
        }

        // If decoding or parsing fails, the raw stored string is kept; its later JSONObject
        // construction then fails inside its own try and only that entry is skipped.
        try {
            slotsInfo = new JSONObject(new String(Base64.decode(slotsInfo.getBytes(), Base64.DEFAULT))).toString();
        } catch (Throwable exception) {
            exception.printStackTrace();
        }

        try {
            slotsInfoOld = new JSONObject(new String(Base64.decode(slotsInfoOld.getBytes(), Base64.DEFAULT))).toString();
        } catch (Throwable exception) {
            exception.printStackTrace();
        }

        Log2.info(TAG, "AuthLayout slotsInfo == " + slotsInfo);
        Log2.info(TAG, "AuthLayout slotsInfoOld == " + slotsInfoOld);

        try {
            if (!TextUtils.isEmpty(slotsInfo)) {
                Log2.info(TAG, "AuthLayout slotsInfo  addUsers");
                authLayout.sendSlotMessage(new JSONObject(slotsInfo));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        try {
            if (!TextUtils.isEmpty(slotsInfoOld)) {
                Log2.info(TAG, "AuthLayout slotsInfoOld  addUsersOld");
                authLayout.addUsersOld(new JSONObject(slotsInfoOld));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    /**
     * A press within 1500 ms of the previous one exits; any other press records the time. Example:
     * a first press at t shows the toast, a press at t+1000 exits, but a press at t+1800 neither
     * exits nor toasts (not over 2000 ms) and silently resets the timer.
     */
    private void handleBackPress() {

        long cur = System.currentTimeMillis();

        if (lastBackTime > 0 && cur - lastBackTime < 1500) {
            exitApp(0);
        } else {
            if (cur - lastBackTime > 2000) {
                Toast.makeText(this, getResources().getString(R.string.double_click2exit), Toast.LENGTH_SHORT).show();
            }
            lastBackTime = cur;
        }

    }

    /**
     * Called after initViews, since applyOrientation uses menuControlLayout and initUserInfo uses
     * handler and authLayout.
     */
    final void initPlayer() {
        applyOrientation(AcsPlayerService.getInstance().getOrientation());
        initUserInfo();
    }

    /**
     * Builds a non-cancelable dialog with a single confirm button. Nothing is shown while the
     * activity is finishing or destroyed, and later calls return early once errorDialog exists.
     */
    private void showTerminateDialog(final int errorType, final String errorMsg) {
        if (errorDialog != null) {
            Log2.warn(TAG, "Already pop exit dialog!");
            return;
        }
        if (isFinishing() || isDestroyed()) {
            Log2.warn(TAG, "Activity is not active, no handle");
        } else {
            Log2.warn(TAG, "Activity is not active, no handle");
            errorDialog = new PlayDialog.Builder(this)
                    .setConfirmText(getResources().getString(R.string.dialog_know))
                    .setConfirmListener(new DialogClickListener(this))
                    .setMessage(errorMsg)
                    .setCancelable(false)
                    .build();
            errorDialog.show();
        }


    }

    /**
     * Runs only from initUserInfo after a slot with a user id is found, so the share and exit
     * anchors do nothing until then.
     */
    private void initExitButtons() {
        shareButton = findViewById(R.id.anchor_share);
        exitButton = findViewById(R.id.anchor_exit);
        shareButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
    }

    /**
     * If the slot is null or has an empty userId, a UserInfoRetryTask holding this activity is
     * posted one second later. Otherwise the user list is bound to the slot, stored slot info is
     * restored and the exit buttons are attached.
     */
    void initUserInfo() {
        slot = PlayerFeature.getInstance().getSlotInfo();
        Log2.info(TAG, String.format(" userinfo = %s begin ", slot));
        if (slot == null || TextUtils.isEmpty(slot.userId)) {
            // 用户信息未就绪，稍后重试
            handler.postDelayed(new UserInfoRetryTask(this), 1000);
        } else {
            Log2.info(TAG, String.format(" userinfo = %s end ", slot));
            authLayout.bindViews(handler,userList, slot, null);
            loadSlotsInfo();
            initExitButtons();
        }
    }

    /**
     * Needs handler to exist already, because the loading view receives it here and authLayout
     * later gets it through initUserInfo.
     */
    private void initViews() {
        menuControlLayout = findViewById(R.id.menu_control_container);
        menuControlLayout.findViewById(R.id.float_share).setOnClickListener(this);
        menuControlLayout.findViewById(R.id.float_quit).setOnClickListener(this);
        spaceView = findViewById(R.id.space_view);
        countdownText = findViewById(R.id.time_countdown);
        spaceView.setOnTouchListener(new SpaceTouchListener(this));
        playerFragment = (PlayerFragment) getFragmentManager().findFragmentById(R.id.fragment_player);
        playerFragment.bindPlayer(AcsPlayerService.getInstance());
        playerFragment.setCallback(this);
        playerFragment.setFragmentListener(new PlayerFragmentListener(this));
        getFragmentManager().beginTransaction().show(playerFragment).commit();
        authLayout = findViewById(R.id.user_list_portrait);
        // Inflated with no parent, so the list view is not attached to this window; only its inner
        // user_list is passed to authLayout.
        userListView = (FrameLayout) View.inflate(this, R.layout.view_user_list, null);// 用户列表
        userList = userListView.findViewById(R.id.user_list);// 用户列表
        loadingView = findViewById(R.id.loading_container);
        loadingView.setFastLaunch(fastLaunch);
        Log2.info(TAG, " ======setHandler===== ");
        loadingView.setHandler(handler);// 设置handler到界面
        progressTextContainer = findViewById(R.id.loading_progress_text_container);

        profileInfo = findViewById(R.id.profile_info);
        profileInfo.setVisibility(showProfile ? View.VISIBLE : View.GONE);

        NotchScreenManager.getInstance().adjustDrawRect(profileInfo);

    }

    private void onExitClick() {
        showExitDialog(null);
    }

    private void showMenuControl() {
        if (!showMenu) return;
        menuControlLayout.setVisibility(View.VISIBLE);
    }

    private void startLoading() {
        loadingView.startLoading();
    }

    // 没有焦点时按键交给播放器处理
    private boolean dispatchToPlayer(KeyEvent event) {
        // Always reports the key as consumed, whatever the fragment did with it.
        playerFragment.dispatchKeyEvent(event);
        return true;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // gamepadHandler is null until the end of onCreate, so before that every event takes the
        // normal dispatch path.
        return (gamepadHandler != null && gamepadHandler.dispatchGenericMotionEvent(event)) || super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Back and volume keys skip the gamepad and the player. The system dispatch still runs
        // (onBackPressed and volume handling), but false is returned either way.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
            super.dispatchKeyEvent(event);
            return false;
        }

        // Non-gamepad keys go to the player fragment when no view holds focus, otherwise to the
        // focused view.
        View view = getCurrentFocus();
        if (gamepadHandler != null && gamepadHandler.dispatchKeyEvent(event)) {
            return true;
        }
        if (view == null) {
            return dispatchToPlayer(event);
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the fade animations replace the default exit transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public Resources getResources() {
        // Each call overwrites the resources' configuration with fresh defaults, so every lookup
        // through this activity ignores the system settings.
        Resources resources = super.getResources();
        // 字体大小默认值
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return resources;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only two paths return false: the retry branch of 1201 and a 1201 with an empty message.
        // arg1 holds the error code that is logged and passed on.
        boolean handle = true;
        int code = msg.arg1;// 错误码
        Log2.info(TAG, "==== handleMessage =====" + msg.what + " code is " + code);
        switch (msg.what) {
            // Codes 5, 32 and 1202 all just end the loading view.
            case 5:
                loadingView.finishLoading();
                break;
            case 32: {
                // 隐藏加载界面
                loadingView.finishLoading();
            }
            break;
            case 1202:
                loadingView.finishLoading();
                break;
            case 11: {
                // 消息通知
                PlayerEventHub.dispatchMessage(this, msg.obj.toString());
            }
            break;
            case 1210: {
                Log2.info("MSGID_UI_ORIENTATION", "" + msg.arg1); // 改变当前显示模式
                applyOrientation(msg.arg1);
            }
            break;
            case 1209: {
                Log2.info("MSGID_UI_SLOTS_INFO", "" + msg.obj);
                authLayout.sendSlotMessage((JSONObject) msg.obj);
            }
            break;
            case 5012: {
                // obj must be a Long of remaining time. It goes to the event hub and is formatted
                // into the countdown text, which becomes visible.
                long retainTime = (Long) msg.obj;
                PlayerEventHub.dispatchLong(this, retainTime);

                countdownText.setVisibility(View.VISIBLE);
                countdownText.setText(Html.fromHtml(String.format(getString(R.string.expired_time_text), Utils.formatDuration(retainTime))));

            }
            break;
            case 5009:
                if (null != countdownText) {
                    countdownText.setVisibility(View.GONE);
                }
                break;
            case 1206: {
                // The profile text is set even when profile_info is GONE because the
                // "show_profile" extra was false.
                String data = (String) msg.obj;
                JSONObject json = PlayerEventHub.parseProfile(data);
                PlayerEventHub.notifyProfile(data);
                profileInfo.setText(json.toString());
                menuControlLayout.setProfile(json.toString());
            }
            break;
            case 1208:
                PlayerEventHub.parseResolution(msg.obj.toString());
                break;
            case 10003:
                // 权限变化
                try {
                    // An audit is sent only when from.permissions.control equals 1. It carries
                    // "control", the sender token, 1 and "AUDITOR". A missing from or permissions
                    // object throws inside the try and nothing is sent.
                    JSONObject jsonObject = new JSONObject((String) msg.obj);
                    JSONObject from = jsonObject.optJSONObject("from");
                    String fromToken = from.optString("token");
                    StringBuffer sb = new StringBuffer();
                    JSONObject permissions = from.optJSONObject("permissions");
                    int clickState = permissions.optInt("control");
                    if (clickState == 1) {
                        sb.append("control");
                        CloudAppClient.rightsAudit(sb.toString(), fromToken, 1, "AUDITOR");
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                break;
            case 1201: {
                int lastErrorCode = RetryHelper.getInstance().getLastErrorCode();
                String errorMessage = (String) msg.obj;
                // Retry applies when the last recorded error code or this arg1 is a retry code,
                // and RetryHelper still allows a retry. In that case a service that is not ready
                // receives the remote error (an empty string if no message) and
                // handleTerminated(false). Otherwise the failure goes to the event hub, and only a
                // non-empty message reaches the loading view and the error dialog.
                boolean bHand = (RetryHelper.getInstance().isRetryErrorCode(lastErrorCode) || RetryHelper.getInstance().isRetryErrorCode(msg.arg1)) && RetryHelper.getInstance().canRetry();
                Log2.info(TAG, String.format("===handleTermination code is %s , message is %s== retrying is %s  setup state is %s ", code, errorMessage, RetryHelper.getInstance().isRetrying(), AcsPlayerService.getInstance().isStateOne()));
                if (bHand) {
                    if (!AcsPlayerService.getInstance().isReady()) {
                        AcsPlayerService.getInstance().onRemoteError(code, !TextUtils.isEmpty(errorMessage) ? errorMessage : "");
                        AcsPlayerService.getInstance().handleTerminated(false);
                    }
                    Log2.info(TAG, String.format(" retrying , no handle "));
                    handle = false;
                } else {
                    PlayerEventHub.callbackFailure(code, errorMessage);
                    Log2.info(TAG, "MSGID_UI_TERMINATE" + msg.obj);
                    if (TextUtils.isEmpty(errorMessage)) {
                        Log2.info(TAG, "errorMessage is null" + msg.obj);
                        handle = false;
                    } else {
                        // 有错误才弹出框
                        loadingView.onError(errorMessage);
                        showErrorDialog(errorMessage);
                    }
                }
            }
            break;

            case 5021006:
                // 结束游戏，显示对话框
                showTerminateDialog(5021006, getResources().getString(R.string.expired_end));
                break;
            case 1200: {
                Log2.info(TAG, "MSGID_UI_EXIT");
                // 退出应用
                exitApp(0);
            }
            break;
            case 1217:
                exitApp(0);
                break;
            case CloudAppConst.CLOUD_APP_MSG_SHOW_FLOAT_MENU:
                // Has no effect unless the "show_menu" extra was true.
                showMenuControl();
                break;
            case CloudAppConst.CLOUD_APP_MSG_START_RECONNECT:
                Log2.info(TAG, "waiting reconnect");
                break;
            default:
                break;
        }
        return handle;
    }

    @Override
    public void onBackPressed() {
        // While the client reports playing, back is sent to the remote side instead of starting
        // the local double-press exit logic.
        if (CloudAppClient.isPlaying()) {
            AcsInputEx.sendKeyToBoth(KeyEvent.KEYCODE_BACK);
        } else {
            handleBackPress();
        }
    }

    @Override
    public void onClick(View v) {

        // Both share ids pass menu code 2001 to the registered callback, if there is one. The
        // three exit ids open the exit confirmation dialog.
        int id = v.getId();
        CloudAppClient.Callback callback = PlayerEventHub.getCallback();
        // 分享按钮
        if (id == R.id.anchor_share || id == R.id.float_share) {
            if (null != callback) {
                callback.onMenuOnClick(this, 2001);
            }
        } else if (id == R.id.anchor_exit || id == R.id.audience_exit || id == R.id.float_quit) {
            onExitClick();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acsplayer);
        NotchScreenManager.getInstance().setDisplayInNotch(this);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Extras are read before the handler and views are created, because initViews uses
        // fastLaunch and showProfile.
        fastLaunch = bundle.getBoolean("fastLaunch", false);
        showMenu = bundle.getBoolean("show_menu", false);
        showProfile = bundle.getBoolean("show_profile", false);

        Log2.info(TAG, "========mFastLaunch=====" + fastLaunch);
        BSLog.setupDefault();
        handler = new Handler(this);
        Log2.info(TAG, "AcsPlayerActivity onCreate ");
        initViews();
        initPlayer();
        startLoading();
        pkgName = bundle.getString("pkgName", "");
        // Created last, so the gamepad handler is null during initViews and initPlayer.
        gamepadHandler = new GamepadHandler(AppInitializer.getAppContext(), pkgName, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != handler) {
            // Clears a queued UserInfoRetryTask or ResumeRunnable so neither runs after destroy.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (null != loadingView) {
            loadingView.onDetached();
        }
    }

    @Override
    public void onInputEvent(byte[] data, int len) {
        // Gamepad callback: raw input bytes are forwarded unchanged with their length.
        AcsInputEx.sendInputEvent(data, len);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().setFlags(1024, 1024); // allow hide status bar to current windows
        getWindow().setFlags(128, 128); // prevent screen be locked

        // Posted so that ResumeRunnable runs after onResume has returned.
        handler.post(new ResumeRunnable(this));
    }

    public static void start(Bundle bundle) {
        Context context = AppInitializer.getAppContext();
        Intent intent = new Intent(context, AcsPlayerActivity.class);
        // Starting from the application context requires FLAG_ACTIVITY_NEW_TASK. The bundle
        // supplies fastLaunch, show_menu, show_profile and pkgName.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(bundle);
        context.startActivity(intent);
    }

    // 退出应用
    void exitApp(int errorType) {
        // The cloud client is stopped before finish, which then applies the fade transition.
        CloudAppClient.stop();
        finish();
    }

    // 弹出退出对话框
    private void showExitDialog(String tip) {
        // A visible exit dialog is dismissed and replaced. A null or empty tip falls back to the
        // default exit text.
        if (null != exitDialog) {
            exitDialog.dismiss();
        }

        String title = getResources().getString(R.string.dialog_title);
        String exitTip = getResources().getString(R.string.exit_tip);
        String targetTip = TextUtils.isEmpty(tip) ? exitTip : tip;
        exitDialog = new PlayDialog.Builder(this).setIcon(R.drawable.ic_bell_white).setTitle(title).setMessage(targetTip).setCancelText(getResources().getString(R.string.dialog_cancel)).setConfirmText(getResources().getString(R.string.dialog_confirm)).setConfirmListener(new DialogClickListener(this)).build();
        exitDialog.show();
    }

    // 切换横竖屏
    private void applyOrientation(int orientation) {

        // A repeated value returns immediately, so the menu is repositioned only on a real change.
        if (orientation == this.orientation) {
            return;
        }

        this.orientation = orientation;

        Log2.info(TAG, "mOrientation == " + this.orientation);

        // Portrait hides the loading progress text; any other value shows it.
        if (this.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (null != progressTextContainer) {
                progressTextContainer.setVisibility(View.GONE);
            }
        } else {
            if (null != progressTextContainer) {
                progressTextContainer.setVisibility(View.VISIBLE);
            }
        }

        // Integer math centres the menu vertically: for a 1920 px screen and a 200 px drawable, y
        // = 960 - 100 = 860. x = -20 dp pushes part of it past the left edge.
        menuControlLayout.setY(Utils.getScreenHeight(this) / 2 - getResources().getDrawable(R.drawable.float_menu_control).getIntrinsicHeight() / 2);
        menuControlLayout.setX(-Utils.dpToPx(this, 20));

    }

    private void showErrorDialog(String errorMsg) {
        showTerminateDialog(-1, errorMsg);
    }

}
