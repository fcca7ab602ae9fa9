/*
 * Hosts a full-screen cloud-device streaming session: it reads launch extras, builds the loading
 * view and control panels, and opens the stream once the first layout pass is done, choosing
 * between start, join and shared-device modes. It then acts as the CloudAppClient callback,
 * turning client events (success, failure, orientation, room updates, idle, installs, reboots)
 * into UI changes and JSON messages for the listener held in the SDK's StartConfig. A single
 * Handler on the UI thread serialises delayed work: the loading-close message, the idle-dialog
 * countdown and the foreground idle check. All pop-up dialogs share the mAlertDialog slot, so each
 * new one dismisses whatever is showing. The static sIsServiceRunning flag is set in onCreate and
 * cleared by reset() on terminal events.
 */
package com.sq.sdk.zennorio.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.CloudAppConst;
import com.zallevan.client.utils.Utils;
import com.zallevan.client.utils.notch.NotchScreenManager;
import com.zallevan.client.widget.BaseStartLoadingView;
import com.google.gson.Gson;
import com.king.zxing.CaptureActivity;
import com.king.zxing.util.CodeUtils;
import com.cylara.acsdk.widget.PlayerFragment;
import com.sq.sdk.zennorio.CloudSdk;
import com.sq.sdk.zennorio.Constants;
import com.sq.sdk.zennorio.FloatUIConfig;
import com.sq.sdk.zennorio.FrameAspectType;
import com.sq.sdk.zennorio.ICloudSdkApi;
import com.sq.sdk.zennorio.LaunchHelper;
import com.sq.sdk.zennorio.LoadingUIConfig;
import com.sq.sdk.zennorio.Log;
import com.sq.sdk.zennorio.R;
import com.sq.sdk.zennorio.SpConst;
import com.sq.sdk.zennorio.StartConfig;
import com.sq.sdk.zennorio.base.BaseActivity;
import com.sq.sdk.zennorio.live.bean.MemberBean;
import com.sq.sdk.zennorio.ui.ctrl.AbsControlPanel;
import com.sq.sdk.zennorio.ui.ctrl.ZennoRioCtlBarMini;
import com.sq.sdk.zennorio.ui.ctrl.TphdControlBar;
import com.sq.sdk.zennorio.widget.CloudPlayLoadingView;
import com.sq.sdk.zennorio.widget.CloudPlayWidgetManager;
import com.sq.sdk.zennorio.widget.LoadingView;
import com.sq.sdk.zennorio.widget.helper.ViewHelper;
import com.sq.sdk.zennorio.widget.nav.NavigatorBarWidget;
import com.sq.sdk.zennorio.widget.nav.RotationWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class CloudPlayerActivity extends BaseActivity implements CloudAppClient.Callback, Handler.Callback, View.OnClickListener, AbsControlPanel.IShownListener {

    /**
     * Prefix of the share link; createTphdShareData and shareTphd append the s, p, k and t query
     * parameters to it directly, so it must end in a form that accepts appended parameters.
     */
    private static final String SHARE_URL = "https://zennorio.example/fastcloud_h5/game.html?sqcloudsample://open/params?";
    private static final int SCAN_REQUEST_CODE = 0x00EE;
    /**
     * The hash code suffix tells apart log lines from two instances of this activity that exist at
     * the same time, for example while a device switch relaunches it.
     */
    private final String TAG = "CloudPlayerActivity" + this.hashCode();
    /**
     * Connection mode read from the intent extra "method"; handleConnect maps "join" and "share"
     * to their own calls and treats "start" or any other value as start.
     */
    private String method;
    private String mPkg;
    private ViewGroup mRootView;
    private View mSpaceView;
    private AbsControlPanel mFloatMenuCtrlPanel;
    private TphdControlBar mTphdControlBar;
    private NavigatorBarWidget mNavigatorBarWidget;
    private RotationWidget mRotationWidget;
    private PlayerFragment mPlayerFragment;
    private Handler mHandler;
    private BaseStartLoadingView mLoadingView;
    private CloudPlayerDialog mAlertDialog;

    private Bundle mIntentExtras;
    /**
     * Time of the last first-press in onExitConfirm; it starts at 0, so the first exit attempt is
     * always more than 2000 ms after it and only shows the hint toast.
     */
    private long mExitConfirmMills;
    /**
     * Keep-alive duration from the "hangUpTime" extra, passed to CloudAppClient.setKeepingTime on
     * each user-initiated exit while the SDK is in multiplexing mode.
     */
    private int mKeepingTime;
    private AtomicBoolean mShown = new AtomicBoolean(false);
    private boolean mIsTphdInitNotifyUpLayer = false;
    /**
     * Last orientation reported by onOrientationChange; -1 until the first callback, and
     * adjustPlayer treats any value other than 1, including -1, as landscape.
     */
    private int mOrientation = -1;
    /**
     * True while the idle dialog is up; it keeps showIdleDialog from stacking a second one and
     * gates the countdown ticks in handleMessage.
     */
    private AtomicBoolean mIdleShowing = new AtomicBoolean(false);
    private static final int IDLE_MAX_NUMBER = 10;
    /**
     * Seconds left in the idle dialog countdown; the dialog's dismiss listener resets it to
     * IDLE_MAX_NUMBER so each new idle dialog starts from the full count.
     */
    private AtomicInteger mCountDownMaxNumber = new AtomicInteger(IDLE_MAX_NUMBER);
    //空闲弹窗倒计时
    private static final int IDLE_DIALOG_COUNT_DOWN_MSG = 0x500001;
    //应用内loading ui关闭回调
    private static final int CLOSE_LOADING_UI_MSG = 0x500002;
    //本进程首次启动成功时的进程id
    private static int mFirstLaunchProcessId = 0;
    //是否已启动成功
    private boolean mIsLaunched = false;
    //当前用户phoneid
    private String mCurUserPhoneId;
    //当前云机类型
    private String mCloudMachineType = "cloudphone";
    /**
     * Container that is hidden in portrait (orientation 1) and shown otherwise by
     * onOrientationChange.
     */
    private LinearLayout mLoadingProgressTextContainer;
    /**
     * Static and public: set true in onCreate and cleared only through reset(), so it tells
     * outside code whether a session is still active in this process.
     */
    public static AtomicBoolean sIsServiceRunning = new AtomicBoolean(false);

    private ZennoRioCtlBarMini mZennoRioCtlBarMini;
    //phone形态前台无操作检测
    //允许的空闲时长（秒），0表示不检测
    private int mIdleForegroundTimeout;
    //用户操作事件最后更新时间戳
    private long mIdleLastUpdateTime = System.currentTimeMillis();
    //是否进入前台空闲检测中
    private boolean isEntryForegroundIdle;

    /**
     * Last visibility reported by the player fragment's stream loading callback after launch; the
     * reopen path of the background idle dialog reads it to decide whether to bring back the
     * spinner.
     */
    private int mStreamingLoadingUIVisibleOrGone = View.GONE;

    /**
     * Reads all launch extras before building views, because initViews, createLoadingView and the
     * connect step depend on them; getExtras() must be non-null or the first getString throws. The
     * "orientation" extra is only logged here, since layout decisions wait for
     * onOrientationChange.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "[trace] ========= onCreate ========= ");
        sIsServiceRunning.set(true);
            setContentView(R.layout.activity_cloud_player);
        NotchScreenManager.getInstance().setDisplayInNotch(this);

        mIntentExtras = getIntent().getExtras();
        mPkg = mIntentExtras.getString("pkgName");
        method = getIntent().getStringExtra("method");
        mKeepingTime = mIntentExtras.getInt("hangUpTime");
        mCurUserPhoneId = mIntentExtras.getString("userPhoneId");
        mCloudMachineType = mIntentExtras.getString("cloud_type", "cloudphone");
        int orientation = getIntent().getExtras().getInt("orientation", 1);
        mIdleForegroundTimeout = getIntent().getExtras().getInt("idleTime", 0);
        Log.d(TAG, "onCreate orientation = " + orientation);
        Utils.initBSLog();
        // The Handler is created on the main thread, so every message and runnable posted to it,
        // including those from the loading view and the idle detector, runs on the UI thread.
        mHandler = new Handler(this);
        initViews();
        initUIListener();
        initPlayerFragment();
        startLoadingAnimation();
        closeReopenLoading();

        // The listener removes itself on its first call, so the float button set-up and the
        // connect request run exactly once, after the view tree has been laid out.
        final View rootView = getWindow().getDecorView().getRootView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.d(TAG, "[trace] onGlobalLayout entry ");
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                openFloatButton(false);
                handleConnect();
            }
        });
    }


    /**
     * A new intent only matters when it names a different device: an empty userPhoneId or the
     * current one is ignored, and a change is handed to LaunchHelper with the list position and
     * the current StartConfig, and skipped when no StartConfig exists.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, " onNewIntent begin ");
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Log.i(TAG, " onNewIntent begin " + bundle.toString());
            String userPhoneId = bundle.getString("userPhoneId");
            int position = bundle.getInt("position");
            if (TextUtils.isEmpty(userPhoneId)) {
                return;
            }
            if (!userPhoneId.equals(mCurUserPhoneId)) {
                Log.i(TAG, "********** onNewIntent need change device ************* " + " position = " + position );
                StartConfig startConfig = ((CloudSdk)CloudSdk.getInstance()).getStartConfig();
                if (startConfig != null) {
                    LaunchHelper.actionChangeDevice(CloudPlayerActivity.this, startConfig, position, this);
                }
            }
        }

    }

    /**
     * 使用默认配置更新资源，避免系统字体缩放等设置影响界面
     */
    @Override
    public Resources getResources() {
        // A fresh default Configuration is applied on every call, so font scale and similar user
        // settings are reset each time any code in this activity asks for resources.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();

        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;


    }

    /**
     * The loading view can be null when removeLoadingView has already run, so the call is guarded.
     */
    private void startLoadingAnimation() {
        if (mLoadingView != null) {
            mLoadingView.startLoading();
        }
    }

    /**
     * Registering the callback on every resume points CloudAppClient back at this instance after
     * it comes to the foreground, and the foreground idle timer restarts from now.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        ViewHelper.hideNavigation(getWindow());
        CloudAppClient.setCallBack(this);
        startForegroundIdleDetect();
    }

    /**
     * On pause the idle timer stops and the transfer spinner is shown unless already up; it is
     * later removed by success, failure, closeReopenLoading or the stream loading callback.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopForegroundIdleDetect();
        Log.i(TAG, "isShowingTransDeviceLoading " + ViewHelper.isShowingTransDeviceLoading());

        if (!ViewHelper.isShowingTransDeviceLoading()) {
            //从startconfig中读取配置设置转圈进度动画背景
            ViewHelper.showTransferDeviceLoadingView(CloudPlayerActivity.this, ((CloudSdk) CloudSdk.getInstance())
                    .getStartConfig());
        }
    }

    /**
     * Binds the player fragment from the layout to CloudAppClient and this callback;
     * findFragmentById must return it, since setCallback runs without a null check.
     */
    private void initPlayerFragment() {
        mPlayerFragment = (PlayerFragment) getFragmentManager().findFragmentById(R.id.cloud_player_fragment_player);
        mPlayerFragment.setCallback(this);
        CloudAppClient.bindFragment(mPlayerFragment);
        getFragmentManager().beginTransaction().show(mPlayerFragment).commit();
        //设置流间黑屏的UI
        mPlayerFragment.setProgressBar(getResources().getString(R.string.loading_text), new PlayerFragment.OnProgressBarListener() {
            // Callback for the stream's black-screen progress bar; before onSuccess has set
            // mIsLaunched it is ignored, so the start loading UI is not closed or covered early.
            @Override
            public void onProgressBarVisible(int visible) {

                //未启动成功前不处理
                if (!mIsLaunched) {
                    Log.i(TAG," OnProgressBarVisible has not launched return " + visible);

                    return;
                }
                // Stored so alertBackgroundIdleDialog can restore the spinner on reopen.
                mStreamingLoadingUIVisibleOrGone = visible;
                Log.i(TAG, " OnProgressBarVisible " + visible);
                // Removing first collapses repeated callbacks into one pending close, and a shown
                // spinner drops a pending close.
                if (mHandler != null) {
                    mHandler.removeMessages(CLOSE_LOADING_UI_MSG);
                    if (mStreamingLoadingUIVisibleOrGone != View.VISIBLE) {
                        mHandler.sendEmptyMessage(CLOSE_LOADING_UI_MSG);
                    }
                }
                // When the stream shows its loading state, the full-screen spinner is used instead
                // unless a dialog is showing; when it hides, the spinner is closed right away and
                // a close of the start loading UI is queued.
                if (mStreamingLoadingUIVisibleOrGone == View.VISIBLE) {
                    //弹窗存在的话， 不再展示loading
                    if (mAlertDialog != null && mAlertDialog.isShowing()){
                        Log.i(TAG," OnProgressBarVisible has alert dialog return " );
                        return;
                    }
                    //展示转圈loading
                    ViewHelper.showTransferDeviceLoadingView(CloudPlayerActivity.this, ((CloudSdk) CloudSdk.getInstance())
                            .getStartConfig());

                } else {
                    closeReopenLoading();
                }
            }
        });

    }

    /**
     * The method extra must be present: a switch on a null String throws NullPointerException. The
     * same call is reused by the reopen button of the background idle dialog with the original
     * extras.
     */
    private void handleConnect() {
        Log.d(TAG, "[trace] handleConnect method " + method);
        switch (method) {
            case "join":
                join();
                break;
            case "start":
                start();
                break;
            case "share":
                share();
                break;
            default:
                start();
                break;
        }
    }

    /**
     * All three connect helpers pass the full launch extras through, so whatever the caller put in
     * the intent reaches CloudAppClient unchanged.
     */
    private void start() {
        CloudAppClient.start(mPlayerFragment, mIntentExtras);
    }

    private void join() {
        CloudAppClient.join(mPlayerFragment, mIntentExtras);
    }

    private void share() {
        CloudAppClient.openSharedDevice(mPlayerFragment, mIntentExtras);
    }

    /**
     * Looks up the panels from the layout and adds the loading view last, so it sits on top of the
     * player until the start loading finishes.
     */
    private void initViews() {
        mRootView = findViewById(R.id.cloud_player_root);
        mSpaceView = findViewById(R.id.cloud_player_space_view);
        mFloatMenuCtrlPanel = findViewById(R.id.cloud_player_control_bar);
        mZennoRioCtlBarMini = findViewById(R.id.cloud_game_control_bar_mini);
        mLoadingProgressTextContainer = findViewById(R.id.loading_progress_text_container);
        mTphdControlBar = findViewById(R.id.cloud_player_tphd_ctrl_bar);
        mNavigatorBarWidget = findViewById(R.id.cloud_player_nav_widget);
        mRotationWidget = findViewById(R.id.cloud_player_rotation_widget);
        // A touch on the empty area first collapses an expanded mini bar and consumes the event;
        // otherwise it returns false so the click listener set in initUIListener still fires.
        mSpaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (mZennoRioCtlBarMini.isExpand()) {
                    mZennoRioCtlBarMini.toggle();
                    return true;
                }
                return false;
            }
        });
        createLoadingView(mRootView);
    }

    /**
     * Picks the loading view in this order: a view supplied in LoadingUIConfig; otherwise a
     * CloudPlayLoadingView with each non-zero or non-empty override applied; with no
     * LoadingUIConfig, LoadingView when Constants.isSS() is true, else CloudPlayLoadingView; with
     * no StartConfig, CloudPlayLoadingView. A zero resource id or colour means keep the default.
     */
    private void createLoadingView(ViewGroup container) {
        Log.d(TAG, "createLoadingView");
        StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (startConfig != null) {
            final LoadingUIConfig custom = startConfig.getLoadingUIConfig();
            if (custom != null) {
                // A supplied view is used as is; none of the resource overrides below are applied
                // to it.
                if (custom.startLoadingView != null) {
                    mLoadingView = custom.startLoadingView;
                } else {
                    mLoadingView = new CloudPlayLoadingView(this);
                    if (custom.loadingLayoutBackgroundResId != 0) {
                        mLoadingView.setBackgroundResource(custom.loadingLayoutBackgroundResId);
                    }
                    if (custom.tipsGifIconResId != 0) {
                        ((CloudPlayLoadingView) mLoadingView)
                                .setLoadingGifIcon(custom.tipsGifIconResId);
                    }
                    if (custom.tipsPngIconResId != 0) {
                        ((CloudPlayLoadingView) mLoadingView)
                                .setLoadingPngIcon(custom.tipsPngIconResId);
                    }
                    if (!TextUtils.isEmpty(custom.tipsText)) {
                        ((CloudPlayLoadingView) mLoadingView).setLoadingText(custom.tipsText);
                    }
                    if (custom.progressGifThumbResId != 0) {
                        ((CloudPlayLoadingView) mLoadingView)
                                .setLoadingProgressGifThumb(custom.progressGifThumbResId);
                    }
                    if (custom.progressPngThumbResId != 0) {
                        ((CloudPlayLoadingView) mLoadingView)
                                .setLoadingProgressPngThumb(custom.progressPngThumbResId);
                    }
                    if (custom.tipsTextColor != 0) {
                        ((CloudPlayLoadingView) mLoadingView).setLoadingTextColor(custom.tipsTextColor);
                    }
                    if (custom.tipsTextSize != 0) {
                        ((CloudPlayLoadingView) mLoadingView).setLoadingTextSize(custom.tipsTextSize);
                    }
                }
            } else {
                if (Constants.isSS()) {
                    mLoadingView = new LoadingView(this);
                } else {
                    mLoadingView = new CloudPlayLoadingView(this);
                }
            }
        } else {
            mLoadingView = new CloudPlayLoadingView(this);
        }
        // mHandler must already exist, which onCreate guarantees by creating it before initViews;
        // the view is added with MATCH_PARENT in both directions.
        mLoadingView.setHandler(mHandler);
        if (container != null) {
            container.addView(mLoadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Nulls the field only when the root exists, so later isLoading checks see no loading view
     * once it is removed.
     */
    private void removeLoadingView() {
        if (mRootView != null) {
            mRootView.removeView(mLoadingView);
            mLoadingView = null;
        }
    }

    /**
     * This activity receives clicks from the control panel, the empty area and
     * CloudPlayWidgetManager, and all of them go through onClick.
     */
    private void initUIListener() {
        mIsTphdInitNotifyUpLayer = false;

        mFloatMenuCtrlPanel.setCtrlMenuListener(this);
        mFloatMenuCtrlPanel.setShownListener(this);
        mSpaceView.setOnClickListener(this);
        CloudPlayWidgetManager.getInstance().onClickedListener(this);
    }

    /**
     * 没有相机权限时先请求权限，否则打开扫码页
     */
    void startScan() {
        // 先判断有没有权限
        if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.CAMERA) == -1) {
            // Without camera permission it only requests it; the scanner is not opened afterwards,
            // so the user has to trigger the scan again.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0xff00);
        } else {
            startActivityForResult(new Intent(this, CaptureActivity.class), SCAN_REQUEST_CODE);
        }
    }

    /**
     * Called on a successful launch; it returns early once the activity is finishing or destroyed,
     * and otherwise reports onLaunchSuccess with the launch extras and, when the TPHD bar exists,
     * asks for room admin transfer and applies the config's auth control flag.
     */
    @Override
    public void onSuccess() {
        Log.d(TAG, "cb onSuccess");
        if (isDestroyed() || isFinishing()) {
            return;
        }

        StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (startConfig != null) {
            makeCallbackMessage("onLaunchSuccess", 0, "start success", mIntentExtras);
            if (mTphdControlBar != null) {
                CloudAppClient.roomTransferAdmin(true);
                mTphdControlBar.setDisableSdkAuthCtrl(startConfig.isDisableTphdAuthCtrlInSdk());
            }
        }

        // UI work is posted with runOnUiThread, so this part runs on the main thread whatever
        // thread invoked the callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "cb onSuccess finish loading");
                floatUIConfigReadDefault();
                ViewHelper.removeTransferDeviceLoadingView();
                openFloatButton(true);
                Log.i(TAG,"FirstLaunchProcessId " + mFirstLaunchProcessId);
                //本进程第一次回调时延迟关闭loading
                if (mFirstLaunchProcessId == 0) {
                    // The first success in this process closes the loading UI 300 ms later through
                    // CLOSE_LOADING_UI_MSG; any pending close is removed first so only one runs.
                    // The pid is then stored in the static field, so later launches in the same
                    // process close at once.
                    if (mHandler != null) {
                        mHandler.removeMessages(CLOSE_LOADING_UI_MSG);
                        mHandler.sendEmptyMessageDelayed(CLOSE_LOADING_UI_MSG, 300);
                    }
                    mFirstLaunchProcessId = android.os.Process.myPid();
                } else {
                    closeLoadingUI();
                }
                // Set last, so the stream loading callback only starts acting once the post-launch
                // UI is in place.
                mIsLaunched = true;
            }
        });
    }

    /**
     * Closes the start loading animation only when it is still running, then always removes the
     * transfer spinner.
     */
    private void closeLoadingUI() {
        //关闭应用内loading动画
        if (mLoadingView != null && mLoadingView.isLoading()) {
            Log.i(TAG,"========= closeLoadingUI =======");
            mLoadingView.finishLoading();
        }
        closeReopenLoading();
    }

    /**
     * 打开及关闭悬浮按钮
     * @param isEnableStreamingMenu 是否启用 streaming状态下控制菜单的开启
     */
    private void openFloatButton(boolean isEnableStreamingMenu) {
        // GAME style shows only the mini bar; any other style, or no float config, shows the main
        // panel and passes the streaming-menu flag to it. onCreate calls this with false before
        // the connection exists, and onSuccess calls it with true.
        Log.i(TAG, " openFloatButton Begin ");

        StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (startConfig != null
                && startConfig.getFloatUIConfig() != null
                && startConfig.getFloatUIConfig().floatStyle == FloatUIConfig.FloatStyle.GAME ) {

            if (mFloatMenuCtrlPanel != null){
                mFloatMenuCtrlPanel.setVisibility(View.GONE);
            }

            if (mZennoRioCtlBarMini != null && !mZennoRioCtlBarMini.isShown()) {
                Log.i(TAG, " openFloatButton for GAME");
                mZennoRioCtlBarMini.bringToFront();
                mZennoRioCtlBarMini.setVisibility(View.VISIBLE);
            }
        }else {
            //phone形态展示主控制栏
            if (mZennoRioCtlBarMini != null) {
                mZennoRioCtlBarMini.setVisibility(View.GONE);
            }
            if (mFloatMenuCtrlPanel != null){
                if (!mFloatMenuCtrlPanel.isShown()) {
                    Log.i(TAG, " openFloatButton for PHONE");
                    mFloatMenuCtrlPanel.bringToFront();
                    mFloatMenuCtrlPanel.setVisibility(View.VISIBLE);
                }

                // Applied on every call, not only when the panel is first shown, so the second
                // call from onSuccess turns the streaming menu on in a panel already visible.
                mFloatMenuCtrlPanel.setBaseConfig(startConfig,isEnableStreamingMenu );
                mFloatMenuCtrlPanel.setEnableInStreamingMenuButton(isEnableStreamingMenu);
            }
        }
    }

    /**
     * 关闭重连loading
     */
    private void closeReopenLoading() {
        ViewHelper.removeTransferDeviceLoadingView();
    }

    /**
     * Stops the client and, when the config has no screenshot URL, also closes the screenshot
     * stream before sending onTerminal and clearing the running flag.
     */
    @Override
    public void onTerminated() {
        Log.d(TAG, "cb onTerminated");
        CloudAppClient.stop();

        StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (startConfig != null
                && TextUtils.isEmpty(startConfig.getScreenShotUrl())) {
            //关闭截图流
            ((CloudSdk)CloudSdk.getInstance()).connectScreenShotDevices(false, "", startConfig.getuToken(), startConfig.getScreenshotInterval(),
                    startConfig.getScreenShotWH());
        }
        Log.d(TAG, "onTerminated ");
        makeCallbackMessage("onTerminal", 0, "");
        reset();
    }


    @Override
    public void onFailure(final int code, final String message) {
        Log.d(TAG, "onFailure code " + code + ", message " + message);
        ViewHelper.removeTransferDeviceLoadingView();
        CloudAppClient.stop();

        if (isFinishing()) {
            return;
        }
        //若开启了自动刷新token，则通知上层刷新token并重启，不弹alertdialog
        if (code == CloudAppConst.CLOUD_APP_RET_CODE_INVALID_TOKEN) {
            // An invalid-token failure with auto-refresh enabled goes to LaunchHelper to restart
            // the device, and no dialog or onFailureConnect message is produced for it.
            StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
            if (startConfig != null && startConfig.isEnableAuoRefreshToken()) {
                Log.i(TAG, " notify upLayer to update token and restart ");
                LaunchHelper.actionReStartDevice(CloudPlayerActivity.this, startConfig, CloudPlayerActivity.this);
                return;
            }
        }

        // A non-zero code with an empty message gets the generic service-busy text; code 0 keeps
        // whatever message came in, even an empty one.
        String alertMsg = message;
        if (code != 0 && TextUtils.isEmpty(message)) {
            alertMsg = getResources().getString(R.string.service_busy);
        }

        final String alertMsgCode = alertMsg;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog shown depends on the code: the pause-timeout code opens the
                // background idle dialog, codes in Constants.FILTER_CODE_REBOOT_OK_DIALOG open the
                // reboot-or-back dialog, and all others open the plain OK dialog, which finishes
                // the activity.
                if (mLoadingView != null) {
                    mLoadingView.onError(alertMsgCode);
                }
                closeReopenLoading();

                //收到后台空闲的错误码，弹出idle弹窗
                if (code == CloudAppConst.CLOUD_APP_RET_CODE_PAUSE_TIMEOUT) {
                    alertBackgroundIdleDialog(getString(R.string.sq_cloudplay_background_idle_msg));
                }else {
                    if (isAlertRebootOkDialogCode(code,alertMsgCode)) {
                        alertOkRebootDialog(code + " : " + alertMsgCode);
                    } else {
                        alertOkDialog(code + " : " + alertMsgCode);
                    }
                }
            }
        });

        // Sent right away, before the posted dialog runnable runs, using the possibly substituted
        // message.
        makeCallbackMessage("onFailureConnect", code, alertMsg);
        reset();
    }

    @Override
    public void onMenuOnClick(final Activity activity, int code) {
        Log.d(TAG, String.format("menu code is %s  ", code));
    }

    /**
     * Returns true when the code appears in Constants.FILTER_CODE_REBOOT_OK_DIALOG, except that
     * the request-error code counts only if the message is non-empty and contains the marker
     * checked below; otherwise the loop goes on and ends with false.
     */
    private boolean isAlertRebootOkDialogCode(int code,String message) {
        for (int errCode : Constants.FILTER_CODE_REBOOT_OK_DIALOG) {
            if (code == errCode) {
                //5021102 仅在消息包含 10036 时弹出
                if (code == CloudAppConst.CLOUD_APP_RET_CODE_REQUEST_ERROR) {

                    if (TextUtils.isEmpty(message) || !message.contains("10036") ) {
                        continue;
                    }
                }else {
                    return true;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Forwards each streaming profile string to both panels and to the listener as an
     * onStreamingData message with status 200.
     */
    @Override
    public void onProfileReceived(String profile) {
        if (mFloatMenuCtrlPanel != null) {
            mFloatMenuCtrlPanel.setRttInfo(profile);
        }

        if(mZennoRioCtlBarMini != null){
            mZennoRioCtlBarMini.setProfile(profile);
        }

        StartConfig config = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (config != null && config.getListener() != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.putOpt("action", "onStreamingData");
                jsonObject.put("message", profile);
            } catch (Exception e) {
                e.printStackTrace();
            }

            config.getListener().onMessage(200, jsonObject.toString());
        }

    }

    /**
     * Repeated reports of the same orientation are ignored; a change updates the progress text,
     * the widgets and the player margins, and moves a shown mini bar back to the left edge.
     */
    @Override
    public void onOrientationChange(int orientation) {
        Log.d(TAG, String.format(" onOrientationChange  orientation = %s ", orientation));
        if (orientation == mOrientation) {
            return;
        }
        mOrientation = orientation;
        Log.i(TAG, "mOrientation == " + mOrientation);
        if (mOrientation == 1) {
            if (null != mLoadingProgressTextContainer) {
                mLoadingProgressTextContainer.setVisibility(View.GONE);
            }
        } else {
            if (null != mLoadingProgressTextContainer) {
                mLoadingProgressTextContainer.setVisibility(View.VISIBLE);
            }
        }
        CloudPlayWidgetManager.getInstance().onOrientationChange(mOrientation);
        adjustPlayer();
        // The mini bar is centred vertically by taking half the screen height minus half its
        // button size, then pushed 20 dp past the left edge; for example a 2000 px screen and a
        // 120 px button give y = 940.
        if (mZennoRioCtlBarMini != null && mZennoRioCtlBarMini.isShown()) {
            mZennoRioCtlBarMini.setY(com.sq.sdk.zennorio.Utils.getScreenHeight(this)/2 - mZennoRioCtlBarMini.getFloatBtnImgHW()/2);
            mZennoRioCtlBarMini.setX(-com.sq.sdk.zennorio.Utils.dip2px(this,20));
        }
    }

    /**
     * Wraps the payment order as an onPayment JSON and hands it to the listener's onPayment, not
     * onMessage, together with the activity supplied by the client.
     */
    @Override
    public void onPayment(Activity activity, String paymentOrder) {
        StartConfig config = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (config != null && config.getListener() != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.putOpt("action", "onPayment");
                jsonObject.put("message", paymentOrder);
            } catch (Exception e) {
                e.printStackTrace();
            }

            config.getListener().onPayment(activity, jsonObject.toString());
        } else {
            Log.d(TAG, " === onPayment listener is null == ");
        }
    }

    /**
     * Only "roomUpdateInfo" actions are handled: users are added to the TPHD bar at once, and the
     * upper-layer callbacks run 3 seconds later in a posted runnable. A JSON parse error is caught
     * and only printed.
     */
    @Override
    public void onRoomInfoUpdate(final String value) {
        Log.i(TAG, "onRoomInfoUpdate value is " + value);
        try {
            JSONObject release = new JSONObject(value);
            String action = release.optString("action");
            if ("roomUpdateInfo".equals(action)) {   // 更新主控信息
                if (mTphdControlBar != null) {
                    mTphdControlBar.addUsers(release);
                    if (mHandler == null) return;
                    // Each update posts its own runnable, so several updates within 3 seconds each
                    // run the admin new-user callback; the mHandler check above avoids posting
                    // once onDestroy has cleared it.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //首次收到时，等待3秒后通知上层
                            if (!mIsTphdInitNotifyUpLayer) {
                                // The first delayed run sends onTphdReady only on the admin side,
                                // carrying the share link and the newest user's id, uid, token and
                                // admin flag; the flag below is set even for non-admins, so a
                                // device that becomes admin later never sends it.
                                final String tphdData;
                                if (mTphdControlBar.isAdmin()) {
                                    tphdData = value;
                                } else {
                                    tphdData = value;
                                }

                                if (mTphdControlBar.isAdmin()) {
                                    String tphdAdminData = tphdData;
                                    try {
                                        JSONObject jsontphdAdmin = new JSONObject();
                                        jsontphdAdmin.put("shareUrl", createTphdShareData());
                                        MemberBean newUser = mTphdControlBar.getNewUser();
                                        if (newUser != null) {
                                            jsontphdAdmin.put("id",newUser.getId());
                                            jsontphdAdmin.put("uid",newUser.getUid());
                                            jsontphdAdmin.put("token",newUser.getToken());
                                            jsontphdAdmin.put("admin",newUser.isAdmin());
                                        }
                                        tphdAdminData = jsontphdAdmin.toString();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    //只有房主才回调此信息
                                    makeCallbackMessage("onTphdReady", mTphdControlBar.isAdmin() ? 1 : 0, tphdAdminData, mIntentExtras);

                                }
                                mIsTphdInitNotifyUpLayer = true;

                            }
                            //房主端，将新用户信息回调给上层
                            if (mTphdControlBar.isAdmin()) {
                                // On the admin side every delayed run sends the newest user as
                                // Gson JSON in an onImMessage message with status 1.
                                String newTphdData = "";
                                try {
                                    Gson gson = new Gson();
                                    newTphdData = gson.toJson(mTphdControlBar.getNewUser());
                                    Log.i(TAG, "ACTION_IM_MESSAGE new user " + newTphdData);

                                    makeCallbackMessage("onImMessage", !mTphdControlBar.isAdmin() ? 0 : 1, newTphdData, mIntentExtras);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // Keeps the main panel's share button in step with whether the room
                            // master allows TPHD sharing.
                            if (mTphdControlBar != null && mFloatMenuCtrlPanel != null) {
                                mFloatMenuCtrlPanel.setMasterUserAllowTphdShareBtn(mTphdControlBar.isMasterUserAllowTphdShareBtn());
                            }

                        }
                    }, 3000);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPermissionRequest(String value) {
        Log.i(TAG, "onPermissionRequest " + value);
    }

    @Override
    public void onPermissionResult(String value) {
        Log.i(TAG, "onPermissionResult " + value);
    }

    /**
     * Forwards an acquired control authority string to the TPHD bar.
     */
    @Override
    public void onAcquireCtrl(String auth) {
        Log.i(TAG, "onAcquireCtrl " + auth);
        if (mTphdControlBar != null) {
            mTphdControlBar.onMasterProducerAcquireAuth(auth);
        }
    }

    /**
     * While the start loading runs, exit needs a confirm dialog; otherwise it is a double press: a
     * press more than 2000 ms after the last first press shows a toast and restarts the window,
     * and a press within 2000 ms exits. For example presses at 0 and 1500 ms exit, while presses
     * at 0 and 2500 ms only show the toast twice.
     */
    @Override
    public void onExitConfirm() {
        Log.d(TAG, "onExitConfirm ");
        if (mLoadingView != null && mLoadingView.isLoading()) {
            alertExitDialog(getString(R.string.sq_cloudplay_sure_exit));
        } else {
            long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis - mExitConfirmMills > 2000) {
                Toast.makeText(CloudPlayerActivity.this, R.string.sq_slide_again_exit, Toast.LENGTH_SHORT).show();
                mExitConfirmMills = currentTimeMillis;
            } else {
                // In multiplexing mode the keep-alive time is set before stop so the remote device
                // stays reserved for that long.
                if (((CloudSdk) CloudSdk.getInstance()).getSdkConfig().isMultiplexing()) {
                    CloudAppClient.setKeepingTime(mKeepingTime);
                }

                CloudAppClient.stop();
                finish();
            }
        }
    }

    /**
     * Only shows the disconnected dialog when the stream never launched; after launch a user exit
     * is only logged.
     */
    @Override
    public void onUserExit() {
        Log.d(TAG, "cb onUserExit");
        //未进行播流时提示连接已断开
        if (!mIsLaunched) {
            alertOkDialog("当前连接已断开，请重新再试！");
        }
    }

    /**
     * Only type "add_application" is turned into an onUploadLocalApps request for the current
     * device; any other type, or one missing, is forwarded as the full JSON under
     * onCloud2AppMessage. A parse error is caught and only printed.
     */
    @Override
    public void onExtMessageReceived(Activity activity, String value) {
        try {
            StartConfig config = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
            JSONObject jsonObject = new JSONObject(value);
            String type = jsonObject.optString("type");
            jsonObject.optString("params");
            // The switch on hashCode is only a fast pre-check: typeIndex becomes 0 only after
            // equals confirms the exact string, so a hash collision still falls to the default
            // branch.
            int i = type.hashCode();
            byte typeIndex = -1;
            switch (i) {
                case -1450904910:
                    if (type.equals("add_application")) {
                        typeIndex = 0;
                    }
                    break;

            }

            switch (typeIndex) {
                case 0:
                    if (config != null && config.getListener() != null) {
                        JSONObject actionJson = new JSONObject();

                        try {
                            actionJson.putOpt("action", "onUploadLocalApps");
                            actionJson.putOpt("userPhoneId", config.getUserPhoneId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        config.getListener().onMessage(200, actionJson.toString());
                    } else {
                        Log.d(TAG, " === onUploadLocalApps startConfig is null or listener is null == ");
                    }
                    break;
                default:
                    //回调原始数据给到上层

                    if (config != null && config.getListener() != null) {
                        JSONObject resultData = new JSONObject();

                        try {
                            resultData.putOpt("action", "onCloud2AppMessage");
                            resultData.putOpt("message", jsonObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        config.getListener().onMessage(200, resultData.toString());
                    } else {
                        Log.d(TAG, " === cb cloudapp2sdk extMessage then listener is null == ");
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows a toast for the installed package and reports onAppInstall with status 200; the
     * failure callback below uses the same action with status 400 and the error text.
     */
    @Override
    public void onApkInstalled(String pkgName) {
        StartConfig config = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        Toast.makeText(this, getString(R.string.sq_cloudplay_packagename) + pkgName + getString(R.string.sq_cloudplay_install_complete), Toast.LENGTH_SHORT).show();
        if (config != null && config.getListener() != null) {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.putOpt("action", "onAppInstall");
                jsonObject.putOpt("pkgName", pkgName);
            } catch (Exception e) {
                e.printStackTrace();
            }

            config.getListener().onMessage(200, jsonObject.toString());
        } else {
            Log.d(TAG, " === onApkInstalled startConfig is null or listener is null== ");
        }
    }

    @Override
    public void onApkInstallFailed(String pkgName, String error) {
        StartConfig config = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        Toast.makeText(this, getString(R.string.sq_cloudplay_packagename) + pkgName + getString(R.string.sq_cloudplay_install_failed) + error, Toast.LENGTH_SHORT).show();
        if (config != null && config.getListener() != null) {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.putOpt("action", "onAppInstall");
                jsonObject.putOpt("pkgName", pkgName);
                jsonObject.putOpt("message", error);
            } catch (Exception e) {
                e.printStackTrace();
            }

            config.getListener().onMessage(400, jsonObject.toString());
        } else {
            Log.d(TAG, " === onApkInstallFailed startConfig is null or listener is null== ");
        }
    }

    /**
     * Reports success to the listener, then finishes the activity and clears the running flag.
     */
    @Override
    public void onRebootSuccess() {
        StartConfig config = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (config != null && config.getListener() != null) {
            try {
                JSONObject messageJson = new JSONObject();
                messageJson.putOpt("action", "onExtra");
                messageJson.putOpt("message", this.getResources().getString(R.string.sq_cloudplay_success));
                config.getListener().onMessage(200, messageJson.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        finish();
        reset();
    }

    /**
     * On failure only the listener and the running flag are updated; the activity stays open.
     */
    @Override
    public void onRebootFailed(String error) {
        StartConfig config = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (config != null && config.getListener() != null) {
            try {
                JSONObject messageJson = new JSONObject();
                messageJson.putOpt("action", "onExtra");
                messageJson.putOpt("message", this.getString(R.string.sq_cloudplay_reboot_failed));
                config.getListener().onMessage(400, messageJson.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        reset();
    }

    /**
     * Shows the idle dialog, which pauses the stream and starts its countdown, then reports
     * onUserIdle; it does nothing once the activity is finishing or destroyed.
     */
    @Override
    public void onUserIdle() {
        Log.i(TAG, " onUserIdle ");
        if (isDestroyed() || isFinishing()) {
            return;
        }

        showIdleDialog(getString(R.string.sq_cloudplay_idle_dialog_tips));

        StartConfig config = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (config != null && config.getListener() != null) {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.putOpt("action", "onUserIdle");
            } catch (Exception e) {
                e.printStackTrace();
            }

            config.getListener().onMessage(200, jsonObject.toString());
        } else {
            Log.d(TAG, " === onUserIdle startConfig is null or listener is null== ");
        }
    }

    @Override
    public void onHttpResponse(String request) {
    }

    /**
     * Only a non-empty key and path are passed on to the SDK, and only then is the running flag
     * cleared.
     */
    @Override
    public void onScreenshotUpdate(String key, String path) {
        Log.d(TAG, "onScreenshotUpdate  " + key + ", path = " + path);
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(path)) {
            ((CloudSdk)CloudSdk.getInstance()).notifyToUpLayerScreenshotUpdate(key, path, null);

            reset();
        }

    }

    @Override
    public void onSlotsInfo(String value) {
    }

    @Override
    public void onRestoreFilesDownloadComplete(String filePath) {

    }

    @Override
    public void onRestoreFilesDownloadFailure(Bundle bundle, String errorCode, String message) {

    }

    @Override
    public void onExpiredTick(final Activity activity, final long expiredTime) {
    }

    /**
     * A plain screenshot failure is handled the same way as an auth failure.
     */
    @Override
    public void onScreenshotFailed(String errInfo) {
        Log.d(TAG, "onScreenshot failed  " + errInfo);
        //截屏失败
        onScreenshotAuthFailed(errInfo);
    }

    @Override
    public void onScreenshotAuthFailed(String errInfo) {
        Log.d(TAG, "onScreenshot auth failed  " + errInfo);
        ((CloudSdk)CloudSdk.getInstance()).notifyScreenshotConnectFailed(errInfo);
    }

    @Override
    public void onRetry(int retryCodeFilter) {
        Log.d(TAG, "onRetry errCode  " + retryCodeFilter);
    }

    /**
     * Transition animation 0, 0 closes the activity without an exit animation.
     */
    @Override
    public void finish() {
        super.finish();
        Log.d(TAG, "finish");
        overridePendingTransition(0, 0);
    }

    /**
     * Back is swallowed during the start loading; while streaming it is sent to the remote device,
     * and otherwise the default back closes the activity.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed ");
        if (mLoadingView != null && mLoadingView.isLoading()) {
            Log.d(TAG, "in-loading wait ...");
        } else {
            if (!CloudAppClient.isPlaying()) {
                super.onBackPressed();
            } else {
                CloudAppClient.sendKeyBackEvent();
            }
        }
    }

    /**
     * Key events go both to the player fragment and to the normal dispatch, and every key, touch
     * or shortcut event refreshes the foreground idle timestamp.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d(TAG, "dispatchKeyEvent " + event.getKeyCode());
        if (mPlayerFragment != null) {
            mPlayerFragment.dispatchKeyEvent(event);
        }
        updateUserActionIdleTime();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        updateUserActionIdleTime();
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        updateUserActionIdleTime();
        return super.dispatchKeyShortcutEvent(event);
    }

    /**
     * Removing all handler callbacks and messages cancels any pending loading close, countdown
     * tick and idle check; the null field then stops later code that checks it from posting again.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        if (mLoadingView != null) {
            mLoadingView.onDetached();
            removeLoadingView();
        }

        closeReopenLoading();
    }

    /**
     * A scan result is only read and logged when the scanner returns RESULT_OK for
     * SCAN_REQUEST_CODE.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //处理扫描结果
        if (RESULT_OK == resultCode && requestCode == SCAN_REQUEST_CODE) {
            String result = data.getStringExtra("SCAN_RESULT");
            Log.d(TAG, "result ==" + result);
        }
    }

    /**
     * Always returns false after handling, so the Handler goes on to its own handleMessage as
     * well.
     */
    @Override
    public boolean handleMessage(Message msg) {
        Log.d(TAG, "handleMessage " + msg.what);
        switch (msg.what) {
            case CLOSE_LOADING_UI_MSG:
                closeLoadingUI();
                break;
            case IDLE_DIALOG_COUNT_DOWN_MSG:
                Log.d(TAG, "isLaunched = " + mIsLaunched);
                // A tick only runs while launched and the idle dialog is still the one showing;
                // otherwise nothing is rescheduled, which ends the countdown.
                if (mIsLaunched && mAlertDialog != null && mAlertDialog.isShowing() && mIdleShowing.get() && mAlertDialog instanceof CloudPlayerDialog) {
                    // Trace from 10: ticks at 1 to 10 seconds show 9 down to 0, and the tick at 11
                    // seconds sees 0 and confirms the dialog, so with no input the session exits
                    // after about 11 seconds.
                    int number = mCountDownMaxNumber.get();
                    if (number <= 0) {
                        Log.i(TAG, "idle count down <=0 auto holdstreaming and exit ");
                        // Runs the confirm listener, which sets keeping time when multiplexing and
                        // then stops the client and finishes. Returning here schedules no further tick.
                        mAlertDialog.autoClickConfirm();
                        return true;
                    }
                    mAlertDialog.setCountdown(mCountDownMaxNumber.decrementAndGet());
                    mHandler.sendEmptyMessageDelayed(IDLE_DIALOG_COUNT_DOWN_MSG, 1000);
                }
                break;
            // 显示悬浮菜单
            case CloudAppConst.CLOUD_APP_MSG_SHOW_FLOAT_MENU:
                // With no float config the style defaults to PHONE, so the main panel is shown.
                FloatUIConfig.FloatStyle floatStyle = FloatUIConfig.FloatStyle.PHONE;
                StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
                if (startConfig != null && startConfig.getFloatUIConfig() != null) {
                    floatStyle = startConfig.getFloatUIConfig().floatStyle;
                }

                if (floatStyle == FloatUIConfig.FloatStyle.GAME) {
                    Log.d(TAG, "CLOUD_APP_MSG_SHOW_FLOAT_MENU for game ");
                    if (mZennoRioCtlBarMini != null) {
                        mZennoRioCtlBarMini.setVisibility(View.VISIBLE);
                    }
                    if (mFloatMenuCtrlPanel != null){
                        mFloatMenuCtrlPanel.setVisibility(View.GONE);
                    }
                } else {
                    if (mZennoRioCtlBarMini != null) {
                        mZennoRioCtlBarMini.setVisibility(View.GONE);
                    }

                    if (mFloatMenuCtrlPanel != null && !mFloatMenuCtrlPanel.isShown()) {
                        Log.d(TAG, "CLOUD_APP_MSG_SHOW_FLOAT_MENU for phone");
                        mFloatMenuCtrlPanel.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }

        return false;
    }

    /**
     * Each dialog builder below first dismisses whatever dialog is up, because all of them share
     * mAlertDialog and only one is tracked at a time.
     */
    private void alertExitDialog(String content) {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = new CloudPlayerDialog.Builder(this).content(content).cancel(getResources().getString(R.string.sq_cloudplay_cancel)).cancelListener(new CloudPlayerDialog.DialogListener() {
            @Override
            public void onClick(AlertDialog dialog) {
                dialog.dismiss();
                mAlertDialog = null;
            }
        }).confirm(getString(R.string.sq_cloudplay_confirm)).confirmListener(new CloudPlayerDialog.DialogListener() {
            @Override
            public void onClick(AlertDialog dialog) {
                if (((CloudSdk) CloudSdk.getInstance()).getSdkConfig().isMultiplexing()) {
                    CloudAppClient.setKeepingTime(mKeepingTime);
                }

                CloudAppClient.stop();

                finish();
            }
        }).orientation(mOrientation).build();
        mAlertDialog.show();
    }

    /**
     * Confirm only asks for a reboot; the dialog is not dismissed there, and the reboot result
     * arrives later through onRebootSuccess or onRebootFailed.
     */
    private void alertRebootDialog(String content) {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = new CloudPlayerDialog.Builder(this).content(content).cancel(getResources().getString(R.string.sq_cloudplay_cancel)).cancelListener(new CloudPlayerDialog.DialogListener() {
            @Override
            public void onClick(AlertDialog dialog) {
                dialog.dismiss();
                mAlertDialog = null;
            }
        }).confirm(getString(R.string.sq_cloudplay_confirm)).confirmListener(new CloudPlayerDialog.DialogListener() {
            @Override
            public void onClick(AlertDialog dialog) {
                CloudAppClient.reboot();
            }
        }).orientation(mOrientation).build();
        mAlertDialog.show();
    }

    /**
     * The only button finishes the activity; the client is not stopped here, which fits the
     * failure paths that already called stop.
     */
    private void alertOkDialog(String content) {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }

        mAlertDialog = new CloudPlayerDialog.Builder(this).content(content).confirm(getString(R.string.sq_cloudplay_ok)).confirmListener(new CloudPlayerDialog.DialogListener() {
            @Override
            public void onClick(AlertDialog dialog) {
                finish();
            }
        }).orientation(mOrientation).build();
        mAlertDialog.show();
    }

    /**
     * Uses a custom layout with a reboot button and a back button: back closes the dialog and the
     * activity, reboot shows a waiting toast and asks for a reboot.
     */
    private void alertOkRebootDialog(String content) {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }

        mAlertDialog = new CloudPlayerDialog.Builder(this).setDialogLayout(R.layout.custom_view_dialog_tip_reboot_ok_button).content(content).confirm(getString(R.string.sq_cloudplay_reboot)).cancel(getString(R.string.sq_cloudplay_back)).cancelListener(new CloudPlayerDialog.DialogListener() {
            @Override
            public void onClick(AlertDialog dialog) {
                dialog.dismiss();
                finish();
            }
        }).confirmListener(new CloudPlayerDialog.DialogListener() {
            @Override
            public void onClick(AlertDialog dialog) {
                Toast.makeText(dialog.getContext(), "正在重启云机中，请稍等再试！", Toast.LENGTH_SHORT).show();
                CloudAppClient.reboot();
            }
        }).orientation(mOrientation).build();
        mAlertDialog.show();
    }

    /**
     * Shown for the hold-streaming button; confirm stops the client, keeping the device alive when
     * multiplexing, and then finishes.
     */
    private void showAFKDialog(String content) {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = new CloudPlayerDialog.Builder(this).content(content).cancel(getResources().getString(R.string.sq_cloudplay_cancel)).cancelListener(new CloudPlayerDialog.DialogListener() {
            @Override
            public void onClick(AlertDialog dialog) {
                dialog.dismiss();
                mAlertDialog = null;
            }
        }).confirm(getString(R.string.sq_cloudplay_confirm)).confirmListener(new CloudPlayerDialog.DialogListener() {
            @Override
            public void onClick(AlertDialog dialog) {

                if (((CloudSdk) CloudSdk.getInstance()).getSdkConfig().isMultiplexing()) {
                    CloudAppClient.setKeepingTime(mKeepingTime);
                }
                CloudAppClient.stop();
                finish();
            }
        }).orientation(mOrientation).build();
        mAlertDialog.show();
    }





    /**
     * The first return skips a finishing activity, the second keeps the dialog from stacking while
     * an idle dialog is already up.
     */
    private void showIdleDialog(String content) {
        if (isFinishing()) {
            return;
        }

        if (mIdleShowing.get()) {
            Log.d(TAG, "===== showing not handle=====");
            return;
        }

        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }

        // "Continue" resets the foreground idle state so the next check counts from now; the back
        // button stops the client and finishes, and it is also what the countdown triggers at
        // zero.
        mAlertDialog = new CloudPlayerDialog.Builder(this).content(content).cancel(getString(R.string.sq_cloudplay_continue_play)).cancelListener(new CloudPlayerDialog.DialogListener() {
            @Override
            public void onClick(AlertDialog dialog) {
                dialog.dismiss();
                mAlertDialog = null;

                //重置前台无活动时间
                resetForegroundIdleState();
            }
        }).confirm(getString(R.string.sq_cloudplay_back)).confirmListener(new CloudPlayerDialog.DialogListener() {
            @Override
            public void onClick(AlertDialog dialog) {

                if (((CloudSdk) CloudSdk.getInstance()).getSdkConfig().isMultiplexing()) {
                    CloudAppClient.setKeepingTime(mKeepingTime);
                }

                CloudAppClient.stop();
                finish();
            }
        }).orientation(mOrientation).cancelable(true).dismissListener(new DialogInterface.OnDismissListener() {
            // Whichever way the dialog closes, this resumes the stream, resets the counter to its
            // maximum and drops any pending tick.
            @Override
            public void onDismiss(DialogInterface dialog) {
                mIdleShowing.set(false);
                if (!isFinishing() && !isDestroyed() && mPlayerFragment != null) {
                    mPlayerFragment.onResume();
                }
                mCountDownMaxNumber.set(IDLE_MAX_NUMBER);
                if (mHandler != null) {
                    mHandler.removeMessages(IDLE_DIALOG_COUNT_DOWN_MSG);
                }

            }
        }).build();
        mAlertDialog.show();

        // The stream is paused after the dialog is shown, and the flag is set before the first
        // tick is queued, since the tick handler checks it.
        if (mPlayerFragment != null) {
            mPlayerFragment.onPause();
        }
        mIdleShowing.set(true);

        if (mHandler != null) {
            mHandler.sendEmptyMessageDelayed(IDLE_DIALOG_COUNT_DOWN_MSG, 1000);
        }
    }

    /**
     * Shown when the server reports a pause timeout: cancel finishes the activity, and reopen runs
     * the original connect mode again on the same fragment.
     */
    private void alertBackgroundIdleDialog(String content) {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        //防止退出loading还未关闭
        closeReopenLoading();
        mAlertDialog = new CloudPlayerDialog.Builder(this).content(content).cancel(getResources().getString(R.string.cancel)).cancelListener(new CloudPlayerDialog.DialogListener() {
            @Override
            public void onClick(AlertDialog dialog) {
                dialog.dismiss();
                mAlertDialog = null;
                finish();
            }
        }).confirm(getString(R.string.sq_cloudplay_reopen)).confirmListener(new CloudPlayerDialog.DialogListener() {
            @Override
            public void onClick(AlertDialog dialog) {
                Log.i(TAG,"click reopen");
                dialog.dismiss();
                mAlertDialog = null;
                handleConnect();

                Log.i(TAG, "alertBackgroundIdleDialog  streaming loadingUi  " + mStreamingLoadingUIVisibleOrGone);

                // If the stream's loading state was last visible, the spinner is shown again
                // because the dialog's display may have hidden it.
                if (mStreamingLoadingUIVisibleOrGone == View.VISIBLE) {
                    //展示转圈loading
                    ViewHelper.showTransferDeviceLoadingView(CloudPlayerActivity.this, ((CloudSdk) CloudSdk.getInstance())
                            .getStartConfig());

                }
            }
        }).orientation(mOrientation).build();
        mAlertDialog.show();
    }

    /**
     * Stops the session without keeping the device alive: in multiplexing mode the keeping time is
     * set to 0 before stop.
     */
    private void terminate(int keepingTime) {
        if (((CloudSdk) CloudSdk.getInstance()).getSdkConfig().isMultiplexing()) {
            CloudAppClient.setKeepingTime(0);
        }

        CloudAppClient.stop();
        finish();
    }

    /**
     * Every click first goes to the control panel and then to the listener's onMenuClick; if the
     * listener returns true, the built-in handling by view id is skipped.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        if (mFloatMenuCtrlPanel != null) {
            mFloatMenuCtrlPanel.upLayerClickedEvent(v);
        }

        StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        boolean handle = false;
        if (startConfig != null && startConfig.getListener() != null) {
            handle = startConfig.getListener().onMenuClick(this, v);
        }

        Log.d(TAG, "======== handleClickEvent =======" + handle);
        if (handle) {
            return;
        }

        int i = v.getId();
        if (i == R.id.sq_cloudplay_ctrl_panel_btn_exit) {
            Log.d(TAG, "click exit");
            //云手机保活
            if (((CloudSdk) CloudSdk.getInstance()).getSdkConfig().isMultiplexing()) {
                CloudAppClient.setKeepingTime(mKeepingTime);
            }
            // The transfer spinner is removed before stop so it is not left on screen after this
            // activity finishes.
            ViewHelper.removeTransferDeviceLoadingView();
            CloudAppClient.stop();
            finish();

        } else if (i == R.id.sq_cloudplay_ctrl_panel_btn_holdstreaming) {
            Log.d(TAG, "click holdStreaming");
            showAFKDialog(getString(R.string.sq_cloudplay_holdstreaming_exit_tips));

        } else if (i == R.id.sq_cloudplay_ctrl_panel_btn_showrtt) {
            Log.d(TAG, "click show rtt");

        } else if (i == R.id.sq_cloudplay_ctrl_panel_btn_reboot) {
            Log.d(TAG, "click show rtt");
            alertRebootDialog(getString(R.string.sq_cloudplay_reboot));

        } else if (i == R.id.sq_cloudplay_ctrl_panel_btn_desktop) {
            Log.d(TAG, "click back desktop");
            CloudAppClient.sendKeyHomeEvent();
            hideFloatPanel();

        } else if (i == R.id.sq_cloudplay_ctrl_switch_device_clicked) {
            // Clears the running flag before finishing so the switch starts from a stopped state.
            Log.d(TAG, "click selected switch device ");
            reset();
            finish();

        } else if (i == R.id.sq_cloudplay_ctrl_panel_btn_modifydevicename) {
            Log.d(TAG, "click modify device name");

        } else if (i == R.id.sq_cloudplay_ctrl_panel_btn_samescreen) {
            Log.d(TAG, "click same screen");
            shareTphd(v.getContext());
        } else if (i == R.id.sq_cloudplay_ctrl_panel_btn_upload) {
            if (startConfig == null) {
                return;
            }

            Log.d(TAG, "click upload app - isEnableUploadAppTest " + startConfig.isEnableUploadAppTest());
            if (startConfig.isEnableUploadAppTest()) {
                uploadApk(v);
            } else {
                if (startConfig.getListener() != null) {
                    JSONObject actionJson = new JSONObject();

                    try {
                        actionJson.putOpt("action", "onUploadLocalApps");
                        actionJson.putOpt("userPhoneId", startConfig.getUserPhoneId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    startConfig.getListener().onMessage(200, actionJson.toString());
                } else {
                    Log.d(TAG, " onclick btn_upload onUploadLocalApps startConfig is null or listener is null");
                }
            }
        } else if (i == R.id.cloud_player_space_view) {
            Log.d(TAG, "click nothing then hide float pannel ");
            hideFloatPanel();

        } else if (i == R.id.sq_cloudplay_ctrl_panel_btn_sys_nav_bar) {
            Log.d(TAG, "click btn sys_nav_bar ");
            // The rotation widget is shown the first time, while the button's selected state
            // tracks the toggle; the navigator bar itself is toggled with -1 in both cases.
            if (mRotationWidget != null && !mRotationWidget.isShown()) {
                mRotationWidget.setVisibility(View.VISIBLE);
                v.setSelected(true);
            } else {
                v.setSelected(false);
            }
            if (mNavigatorBarWidget != null) {
                mNavigatorBarWidget.toggleHideOrShow(-1);
                //等待下一个layout后再计算高度
                mNavigatorBarWidget.post(() -> adjustPlayer());

                //更新系统导航栏状态
                if (mNavigatorBarWidget != null)
                    SpConst.putUserNavBarState(CloudPlayerActivity.this, mCurUserPhoneId, mNavigatorBarWidget.isShown() ? 0 : 1);

            }
            // Every panel action that changes a setting closes the float panel afterwards.
            hideFloatPanel();

        } else if (i == R.id.sq_cloudplay_ctrl_panel_btn_mute) {
            // The selected state stands for muted: each click flips it, sends the new mute state
            // to the client and stores it for the current device.
            boolean isSelected = v.isSelected();
            v.setSelected(!isSelected);
            Log.i(TAG, "mute voice " + !isSelected);
            CloudAppClient.muteVoice(!isSelected);
            SpConst.putCloudPhoneMuteState(CloudPlayerActivity.this, mCurUserPhoneId, !isSelected);
            hideFloatPanel();

        } else if (i == R.id.sq_cloudplay_ctrl_sys_nav_bar_home) {
            CloudAppClient.sendKeyHomeEvent();

        } else if (i == R.id.sq_cloudplay_ctrl_sys_nav_bar_back) {
            CloudAppClient.sendKeyBackEvent();

        } else if (i == R.id.sq_cloudplay_ctrl_sys_nav_bar_tasks) {
            CloudAppClient.sendKeyTasksEvent();

        } else if (i == R.id.sq_cloudplay_ctrl_panel_btn_resolution) {
            // The dialog opens on the 720 option only when the stored value equals the 16:9
            // ordinal; any other stored value opens on the full option.
            int aspect = SpConst.getResolutionState(CloudPlayerActivity.this, mCurUserPhoneId);
            int initialId = R.id.sq_cloudplay_ctrl_dialog_rs_type_full;
            //读取当前分辨率
            if (aspect == FrameAspectType.FRAME_ASPECT_16_9.ordinal()) {
                initialId = R.id.sq_cloudplay_ctrl_dialog_rs_type_720;
            }

            DialogUtils.showSelectedDialog(this, R.layout.sq_dialog_select, initialId, new SelectDialog.OnClickListener() {
                @Override
                public void onConfirm(int checkedId) {
                    if (checkedId == R.id.sq_cloudplay_ctrl_dialog_rs_type_720) {
                        int index = FrameAspectType.FRAME_ASPECT_16_9.ordinal();
                        Log.i(TAG, " choose 720 " + index);
                        CloudAppClient.setSpecifyFrameAspect(true, index);
                        SpConst.putSetResolutionState(v.getContext(), mCurUserPhoneId, index);
                    } else {
                        // "Full" uses the aspect index worked out from the local screen; either
                        // choice is applied at once and stored for the current device.
                        int index = Utils.calRealSupportAspect();
                        Log.i(TAG, " choose full " + index);

                        CloudAppClient.setSpecifyFrameAspect(true, index);
                        SpConst.putSetResolutionState(v.getContext(), mCurUserPhoneId, index);
                    }
                }
            });
        }
    }

    /**
     * Does nothing while the panel is hidden; otherwise it triggers a click on the panel's float
     * view, which mFloatMenuCtrlPanel.findViewById must find.
     */
    private void hideFloatPanel() {
        if (mFloatMenuCtrlPanel.isShown()) {
            View panel = mFloatMenuCtrlPanel.findViewById(R.id.sq_cloudplay_ctrl_panel_float);
            panel.callOnClick();
        }
    }

    /**
     * Shows a popup list of installed non-system apps; picking one sends its package name and APK
     * path to requestUploadApps with "INSTALL", closes the popup and shows a toast.
     */
    private void uploadApk(View v) {
        final List<String> strings = getPkgList();
        if (strings == null || strings.isEmpty()) {
            Toast.makeText(CloudPlayerActivity.this, R.string.sq_cloudplay_not_exist_app_list, Toast.LENGTH_SHORT).show();
            return;
        }
        // The popup is full width and wraps its height (-1 and -2), with a 60 dp close button at
        // the bottom right.
        FrameLayout content = new FrameLayout(CloudPlayerActivity.this);
        content.setBackgroundColor(0x4FCED1CE);
        Log.d(TAG, "=======strings=======" + strings.toString());
        ListView lv = new ListView(CloudPlayerActivity.this);
        lv.setBackgroundColor(Color.WHITE);
        lv.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return strings.size();
            }

            @Override
            public Object getItem(int position) {
                return strings.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) View.inflate(CloudPlayerActivity.this, android.R.layout.simple_list_item_1, null);
                String entry = strings.get(position);
                // Each entry is "package,label,path", and the label is taken between the first and
                // the last comma, so commas inside a label survive; for "a.b,My, App,/x/base.apk"
                // the label is "My, App".
                String label = entry.substring(entry.indexOf(',') + 1, entry.lastIndexOf(','));
                textView.setText(label);
                return textView;
            }
        });

        content.addView(lv, -1, -2);
        Button closeIV = new Button(CloudPlayerActivity.this);
        closeIV.setBackgroundResource(R.mipmap.sq_ic_input_close_dark);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(com.sq.sdk.zennorio.Utils.dip2px(CloudPlayerActivity.this, 60), com.sq.sdk.zennorio.Utils.dip2px(CloudPlayerActivity.this, 60));
        params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        closeIV.setPadding(0, 0, com.sq.sdk.zennorio.Utils.dip2px(CloudPlayerActivity.this, 100), com.sq.sdk.zennorio.Utils.dip2px(CloudPlayerActivity.this, 100));
        closeIV.setLayoutParams(params);
        content.addView(closeIV);
        final PopupWindow pw = new PopupWindow(content, -1, -2);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, String> map = new HashMap<>();
                String entry = strings.get(position);
                // Package is the text before the first comma and path the text after the last, so
                // the map holds one entry: a.b to /x/base.apk in the example above.
                String string = entry.substring(0, entry.indexOf(','));
                String path = entry.substring(entry.lastIndexOf(',') + 1);
                map.put(string, path);
                CloudSdk.getInstance().requestUploadApps("INSTALL", map);
                if (pw != null && pw.isShowing()) {
                    pw.dismiss();
                }
                Toast.makeText(CloudPlayerActivity.this, getString(R.string.sq_cloudplay_upload_app_begin) + entry.substring(entry.indexOf(',') + 1, entry.lastIndexOf(',')), Toast.LENGTH_SHORT).show();
            }
        });
        pw.showAtLocation(v, Gravity.CENTER, 0, 0);
        closeIV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (pw != null) {
                    pw.dismiss();
                }
            }
        });
    }

    /**
     * Cache of "package,label,sourceDir" entries built by getPkgList; the list is created once and
     * never cleared.
     */
    private List<String> packages = new ArrayList<>();

    private List<String> getPkgList() {
        // A non-empty cache is returned as is, so apps installed later do not appear; an empty one
        // is rebuilt on each call.
        if (packages != null && !packages.isEmpty()) {
            return packages;
        }

        try {
            List<PackageInfo> packageInfos = getPackageManager().getInstalledPackages(PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
            for (PackageInfo pkgInfo : packageInfos) {
                // The label is loaded before the system-app check, so the work is also done for
                // packages that are then skipped.
                String desc = String.format("%s,%s,%s",
                        pkgInfo.packageName,
                        pkgInfo.applicationInfo.loadLabel(getPackageManager()).toString(),
                        pkgInfo.applicationInfo.sourceDir);
                if (isSystemApp(pkgInfo)) {
                    continue;
                }

                packages.add(desc);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Any error while listing is printed and whatever was collected so far is returned,
        // possibly empty.
        return packages;
    }

    /**
     * Counts both system apps and updated system apps as system, so only apps installed by the
     * user reach the upload list.
     */
    private boolean isSystemApp(PackageInfo pInfo) {
        boolean isSystemApp = ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1);
        boolean isSystemUpdate = ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
        if (isSystemApp || isSystemUpdate) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The empty area is visible while the panel is shown so outside taps can close it; INVISIBLE
     * rather than GONE keeps its place in the layout.
     */
    @Override
    public void onShown(boolean isShown) {
        mSpaceView.setVisibility(isShown ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Sends an onMessage with outer code 200 whatever the status; the real status travels inside
     * the JSON as "status".
     */
    private void makeCallbackMessage(final String action, int status, final String data) {
        makeCallbackMessage(action, status, data, null);
    }

    private void makeCallbackMessage(final String action, int status, final String data, final Bundle bundle) {
        try {
            StartConfig config = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
            if (config != null && config.getListener() != null) {
                JSONObject object = new JSONObject();
                object.put("action", action);
                object.put("status", status);
                object.put("message", data);
                // On Android's JSONObject, put with a null value removes the key, so the
                // three-argument overload sends no "bundle" field.
                object.put("bundle", bundle);
                config.getListener().onMessage(200, object.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static so callbacks and other classes can clear the running flag; the log line appears only
     * when the flag was actually set.
     */
    public static void reset() {
        if (sIsServiceRunning.get()) {
            Log.i("CloudPlayerActivity", "=== reset === ");
            sIsServiceRunning.set(false);
        }
    }

    //tphd start-------------------------------------------------------------------------------------------------------

    private String createTphdShareData() {
        // Returns null without a StartConfig; otherwise the link carries the share id from
        // CloudAppClient.share(), the package, the user key and the user token as s, p, k and t.
        StartConfig config = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (config == null) {
            return null;
        }
        return String.format("%ss=%s&p=%s&k=%s&t=%s", SHARE_URL, CloudAppClient.share(), mPkg, config.getuKey(), config.getuToken());
    }

    /**
     * Builds the same link as createTphdShareData and shows it in a non-focusable dialog as a 300
     * px QR code with a copy-to-clipboard action; nothing happens without a StartConfig.
     */
    private void shareTphd(Context context) {
        StartConfig config = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (config == null) {
            return;
        }
        String share = CloudAppClient.share();
        String pkg = mPkg;
        String sdk_uKey = config.getuKey();
        String sdk_uToken = config.getuToken();

        //分享用户连接文字
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        final String shareData = String.format("%ss=%s&p=%s&k=%s&t=%s", SHARE_URL, share, pkg, sdk_uKey, sdk_uToken);
        final String content = shareData;
        shareIntent.putExtra(Intent.EXTRA_TEXT, content);
        final Dialog alertDialog = new Dialog(context, R.style.AcsDialog);
        View contentView = View.inflate(context, R.layout.sq_view_qrcode, null);
        alertDialog.setContentView(contentView);
        alertDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        alertDialog.getWindow().setGravity(Gravity.CENTER);
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        //不可聚焦
        alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        ImageView close = contentView.findViewById(R.id.close);
        ImageView qRCode = contentView.findViewById(R.id.sq_qr_code);
        TextView copyRight = contentView.findViewById(R.id.sq_copy_address);
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        // The QR code encodes the complete link, including the token, so anyone who scans it
        // receives those credentials.
        qRCode.setImageBitmap(CodeUtils.createQRCode(content, 300));
        copyRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Copies the link as plain text with the share-link label, then confirms with a
                // toast.
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(context.getResources().getString(R.string.sq_cloudplay_share_link), content);
                cm.setPrimaryClip(clip);
                Toast.makeText(context, context.getResources().getString(R.string.sq_cloudplay_share_link_copied), Toast.LENGTH_SHORT).show();
            }
        });
        alertDialog.show();
    }


    /**
     * Run once per successful launch from onSuccess: the navigator bar state is applied first,
     * then the default quality level.
     */
    private void floatUIConfigReadDefault() {
        //读取默认加载的系统导航栏
        openSysNavigatorBarInDefault();
        readFloatUIProfileLevelConfig();
    }

    /**
     * The configured quality level is written only when the device has no stored choice (-1), so a
     * level the user picked earlier is kept.
     */
    private void readFloatUIProfileLevelConfig() {
        StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();

        if (startConfig != null
                && startConfig.getFloatUIConfig() != null) {
            ICloudSdkApi.QualityLevel level = startConfig.getFloatUIConfig().qualityLevelCfg;
            Log.i(TAG, "readFloatUIProfileLevelConfig level " + level);

            if (level == null) {
                return;
            }

            int historyLevel = SpConst.getCloudPhoneProfileSelState(CloudPlayerActivity.this, startConfig.getUserPhoneId());
            Log.i(TAG, "readFloatUIProfileLevelConfig historyLevel" + historyLevel);
            if (historyLevel == -1) {
                SpConst.putCloudPhoneProfileSelState(CloudPlayerActivity.this, startConfig.getUserPhoneId(), level.ordinal());
                if (mFloatMenuCtrlPanel != null) {
                    mFloatMenuCtrlPanel.selectedProfileInDefault();
                }
            }
        }
    }

    /**
     * A stored per-device state wins over the config: 0 means shown and any other value hidden;
     * with no stored state the bar is opened only if the config asks for it, and nothing is stored
     * otherwise.
     */
    private void openSysNavigatorBarInDefault() {
        StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (startConfig == null) {
            return;
        }

        int localState = SpConst.getUserNavigatorBarState(CloudPlayerActivity.this, startConfig.getUserPhoneId());
        //用户设置了状态以用户状态为准
        if (localState != -1) {

            Log.i(TAG, "openSysNavigatorBar from local state " + localState);
            int state = View.VISIBLE;
            if (localState != 0) {
                //本地为0时表示展示，其他值表示隐藏
                state = View.GONE;
            }

            // Passes the visibility value to toggleHideOrShow, while the click handler passes -1.
            mRotationWidget.setVisibility(state);
            mNavigatorBarWidget.toggleHideOrShow(state);
            //等待下一个layout后再计算高度
            mNavigatorBarWidget.post(() -> adjustPlayer());

            //更新系统导航栏状态
            if (mNavigatorBarWidget != null)
                SpConst.putUserNavBarState(CloudPlayerActivity.this, mCurUserPhoneId, mNavigatorBarWidget.isShown() ? 0 : 1);

        } else if (startConfig.isOpenSysBarInDefault()) {
            Log.i(TAG, "openSysNavigatorBar In Default ");
            mRotationWidget.setVisibility(View.VISIBLE);
            mNavigatorBarWidget.toggleHideOrShow(-1);
            //等待下一个layout后再计算高度
            mNavigatorBarWidget.post(() -> adjustPlayer());

            //更新系统导航栏状态
            if (mNavigatorBarWidget != null)
                SpConst.putUserNavBarState(CloudPlayerActivity.this, mCurUserPhoneId, mNavigatorBarWidget.isShown() ? 0 : 1);
        }
    }

    /**
     * Sets margins so the navigator bar does not cover the stream: bottom margin in portrait (1),
     * right margin otherwise, equal to the bar height while it is shown and 0 otherwise; for
     * example portrait with a 120 px bar gives bottom 120 and right 0. The "cloudapp" type is
     * skipped.
     */
    private void adjustPlayer() {
        if ("cloudapp".equals(mCloudMachineType)) {
            return;
        }
        if (mPlayerFragment == null) {
            return;
        }

        View view = mPlayerFragment.getView();
        if (view == null) {
            return;
        }

        Log.i(TAG, "adjust sysbar");
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Non-margin layout params are set back unchanged.
        if (params instanceof ViewGroup.MarginLayoutParams) {

            //竖屏时导航栏在底部，横屏时在右侧
            if (1 == mOrientation) {
                final ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
                // getHeight is read after the post in the callers, so the bar has been measured.
                marginParams.bottomMargin = mNavigatorBarWidget.isShown() ? mNavigatorBarWidget.getHeight() : 0;
                marginParams.rightMargin = 0;
            } else {
                final ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
                marginParams.bottomMargin = 0;
                marginParams.rightMargin = mNavigatorBarWidget.isShown() ? mNavigatorBarWidget.getHeight() : 0;
            }

        }

        mPlayerFragment.getView().setLayoutParams(params);
    }

    /**
     * Idle detection needs both a non-zero "idleTime" extra and Constants.isBoxRTSA(); every other
     * configuration turns it off, including the timestamp updates.
     */
    private boolean isEnableForegroundIdle() {
        if (mIdleForegroundTimeout == 0) {
            Log.i(TAG, "mIdleForegroundTimeout = " + mIdleForegroundTimeout);
            return false;
        }
        if (Constants.isBoxRTSA()) return true;
        return false;

    }

    /**
     * 进入前台时开启前台空闲检测
     */
    private void startForegroundIdleDetect() {
        // Starts counting from the moment of resume and schedules the first check one full timeout
        // later.
        if (isEnableForegroundIdle()) {
            Log.i(TAG, "startForegroundIdleDetect");
            updateUserActionIdleTime();
            resetForegroundIdleState();
            // The timeout is in seconds; multiplying by 1000L keeps the product a long, so large
            // values do not overflow int.
            mHandler.postDelayed(mTaskForegroundIdleDetect, mIdleForegroundTimeout * 1000L);
        }
    }

    /**
     * 退到后台时关闭前台空闲检测
     */
    private void stopForegroundIdleDetect() {
        // Pausing drops the pending check, and the next onResume starts a new cycle.
        if (isEnableForegroundIdle()) {
            Log.i(TAG, "stopForegroundIdleDetect");
            resetForegroundIdleState();
            mHandler.removeCallbacks(mTaskForegroundIdleDetect);
        }
    }

    /**
     * 重置空闲状态
     */
    private void resetForegroundIdleState() {
        // Clearing the flag lets onUserIdle fire again after the next idle stretch.
        Log.i(TAG, "resetForegroundIdleState");
        isEntryForegroundIdle = false;
        updateUserActionIdleTime();
    }

    /**
     * 更新用户操作活动事件时间戳
     */
    public void updateUserActionIdleTime() {
        // Ignored while detection is off, so the timestamp keeps its last value until detection is
        // enabled.
        if (!isEnableForegroundIdle()) {
            return;
        }
        mIdleLastUpdateTime = System.currentTimeMillis();
    }


    /**
     * Runs every timeout seconds; an idle gap at least as long as the timeout fires onUserIdle
     * once per stretch, and the flag blocks repeats until activity is seen.
     */
    private Runnable mTaskForegroundIdleDetect = new Runnable() {
        @Override
        public void run() {
            long timePeriod = System.currentTimeMillis() - mIdleLastUpdateTime;
            // The cast applies to the long before the division, so the gap is in whole seconds;
            // with a 60 s timeout and a touch at 1 s, the check at 60 s sees 59 and clears the
            // flag, and the check at 120 s sees 119 and fires, so detection can take almost twice
            // the timeout.
            int timePeriodSecond = (int) timePeriod / 1000;
            Log.i(TAG, "timePeriod = " + timePeriod + ", " + "timePeriodSecond " + timePeriodSecond);
            if (timePeriodSecond >= mIdleForegroundTimeout) {

                Log.i(TAG, "isEntryForegroundIdle = " + isEntryForegroundIdle);

                if (isEntryForegroundIdle == false) {
                    isEntryForegroundIdle = true;
                    onUserIdle();
                }

            } else {
                isEntryForegroundIdle = false;
            }
            // The check always reschedules itself, so it keeps running until onPause or onDestroy
            // removes it.
            mHandler.postDelayed(mTaskForegroundIdleDetect, mIdleForegroundTimeout * 1000L);
        }
    };

    //tphd end---------------------------------------------------------------------------------------------------------
}
