/*
 * Runs a cloud-play session inside a live-room screen: the stream plays in a PlayerFragment bound
 * to CloudAppClient, and a chat list, a danmaku layer and a row of seat avatars sit around it.
 * onCreate reads the launch extras, builds the views and registers on the EventBus. onResume sets
 * this activity as the client callback and, one second later, starts or joins the session
 * according to the "method" extra. Client callbacks drive the loading view, the control panel and
 * the error and exit dialogs, and report launch results as JSON to the StartConfig listener. Chat
 * input and room updates travel as EventBus events to the MAIN-thread subscribers, which fill the
 * message list, the danmaku and six padded seats, while the shared Handler shows and hides the
 * full-screen bottom bar.
 */
package com.sq.sdk.zennorio.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.widget.CloudAppLoadingView;
import com.king.zxing.CaptureActivity;
import com.king.zxing.util.CodeUtils;
import com.cylara.acsdk.widget.PlayerFragment;
import com.sq.sdk.zennorio.CloudSdk;
import com.sq.sdk.zennorio.Log;
import com.sq.sdk.zennorio.R;
import com.sq.sdk.zennorio.StartConfig;
import com.sq.sdk.zennorio.Utils;
import com.sq.sdk.zennorio.live.LiveImMsgListAdapter;
import com.sq.sdk.zennorio.live.LiveImUserAvatarListAdapter;
import com.sq.sdk.zennorio.live.bean.LiveImMsgBean;
import com.sq.sdk.zennorio.live.bean.MemberBean;
import com.sq.sdk.zennorio.live.event.ImMembersEvent;
import com.sq.sdk.zennorio.live.event.ImMessageReceivedEvent;
import com.sq.sdk.zennorio.ui.ctrl.AbsControlPanel;
import com.sq.sdk.zennorio.ui.ctrl.TphdControlBar;
import com.sq.sdk.zennorio.ui.input.RightIconEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own client callback and its own Handler callback. It is also passed to the
 * float control panel in initUIListener, and onClick handles that panel's button ids.
 */
public class CloudJoinLivePlayActivity extends Activity implements CloudAppClient.Callback, Handler.Callback ,
        View.OnClickListener  {

    /**
     * Prefix of the share link; createTphdShareData and shareTphd append "s=…&p=…&k=…&t=…"
     * straight after it with no separator added.
     */
    private static final String SHARE_URL = "https://share.example/fastcloud_h5/game.html?sqcloudsample://open/params?";
    private static final String TAG = "CloudJoinLivePlayActivity";
    /**
     * Passed to startActivityForResult in startScan and matched again in onActivityResult.
     */
    private static final int SCAN_REQUEST_CODE = 0x00ee;

    /**
     * These are the only what values handleMessage acts on; any other message reaching the shared
     * handler is only logged.
     */
    private static final int FULLSCREEN_BOTTOM_BAR_HIDE = 90001;
    private static final int FULLSCREEN_BOTTOM_BAR_SHOW = 90002;

    private CloudAppLoadingView mLoadingView; //启动及会话异常时显示的加载View
    private AbsControlPanel mFloatMenuCtrlPanel;
    private TphdControlBar mTphdControlBar;

    private FrameLayout mVideoContainer;
    private PlayerFragment mPlayerFragment;
    private CloudPlayerDialog mAlertDialog;

    private AtomicBoolean mShown = new AtomicBoolean(false);
    /**
     * Stays false in this class; it is only passed on to the loading view in initViews.
     */
    private boolean mFastLaunch = false;
    /**
     * The whole extras bundle is kept because start and join pass it to the client, and onSuccess
     * sends it back in the launch callback.
     */
    private Bundle mIntentExtras;

    private Handler mHandler;
    private String mPkg;
    private String mUserId;
    /**
     * "start" or "join"; handleConnect treats any other value as "start".
     */
    private String method;
    private LinearLayout mLoadingProgressTextContainer;
    private boolean mIsTphdInitNotifyUpLayer = false;
    /**
     * Last orientation reported by onOrientationChange; both dialogs are built with it.
     */
    private int mOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * The "hangUpTime" extra, 0 when absent; it is used only when the hold-streaming button is
     * clicked in multiplexing mode.
     */
    private int mKeepingTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_cloud_live_player);
        
        mIntentExtras = getIntent().getExtras();
        mPkg = mIntentExtras.getString("pkgName");
        method = getIntent().getStringExtra("method");
        mKeepingTime = mIntentExtras.getInt("hangUpTime");
        mUserId = mIntentExtras.getString("userId");
        // The orientation extra defaults to portrait, which matches the half-screen layout that
        // changedToScreen sets up for portrait.
        setRequestedOrientation(mIntentExtras.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));

        // The handler must exist before initViews, which hands it to the loading view; created
        // later, the loading view would get null.
        mHandler = new Handler(this);
        // initViews must run before initUIListener: initLiveImData sets adapters on the recycler
        // views and input boxes that initLiveImUI looks up.
        initViews();
        
        initUIListener();
        initPlayerFragment();

        startLoadingAnimation();
        
        // Registration comes last so the subscribers only run once the adapters exist; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart ");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop ");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the danmaku layer together with the activity; onResume resumes it.
        if (mDamuUI != null) {
            mDamuUI.onPause();
        }
    }

    private RecyclerView mImMsgRecyclerView;
    private RecyclerView mImMsgRecyclerViewFullScreen;
    private RecyclerView mImAvatarRecyclerView;
    private RightIconEditText mLiveImInputTextBox;
    private RightIconEditText mLiveImInputTextBoxFullScreen;
    private ImageView mImgSwitchExpand;
    private ImageView mImgSwitchExpandFullScreen;
    private DamuUI mDamuUI;
    /**
     * True while the landscape full-screen mode chosen by clickSwitchBtn is active.
     */
    private boolean mIsExpendFullScreen;
    private ViewGroup mLiveImBottomBarFullScreen;
    private TextView mTxSwitchMsgList;
    /**
     * Starts false, so the first tap on the switch shows the full-screen message list.
     */
    private boolean mIsShowMsgListInFullscreen;

    /**
     * Looks up the chat views and prepares the danmaku view; the DamuUI instance is created only
     * once and reused if this runs again.
     */
    private void initLiveImUI() {
        mImMsgRecyclerView = findViewById(R.id.sq_live_im_message_list);
        mImMsgRecyclerViewFullScreen = findViewById(R.id.sq_live_im_message_list_fullscreen);
        mImAvatarRecyclerView = findViewById(R.id.sq_live_im_consumer_avatar_list);
        if (mDamuUI == null) {
            mDamuUI = new DamuUI();
        }
        mDamuUI.initDanmaku(findViewById(R.id.sq_live_im_message_danmaku_view));

        mLiveImBottomBarFullScreen = findViewById(R.id.sq_live_im_bottom_bar_fullscreen);
        mLiveImInputTextBox = findViewById(R.id.sq_live_im_input_text);
        mLiveImInputTextBoxFullScreen = findViewById(R.id.sq_live_im_input_text_fullscreen);
        mImgSwitchExpand = findViewById(R.id.sq_live_im_expend_btn);
        mImgSwitchExpandFullScreen = findViewById(R.id.sq_live_im_expend_btn_fullscreen);
        // Local and final so the click listener below can capture it.
        final FrameLayout mImMsgListContainer = findViewById(R.id.sq_live_im_message_list_container_fullscreen);
        mTxSwitchMsgList = findViewById(R.id.sq_live_im_msg_switch_fullscreen);
        mTxSwitchMsgList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One flag drives three things together: the full-screen list container, the
                // switch's background and the danmaku visibility.
                mIsShowMsgListInFullscreen = !mIsShowMsgListInFullscreen;
                if (mIsShowMsgListInFullscreen) {
                    mImMsgListContainer.setVisibility(View.VISIBLE);
                    v.setBackgroundResource(R.drawable.sq_shape_circle_white);
                } else {
                    mImMsgListContainer.setVisibility(View.GONE);
                    v.setBackgroundResource(R.mipmap.sq_ic_damu_msg_disable);
                }
                if (mDamuUI != null) {
                    if (mIsShowMsgListInFullscreen) {
                        mDamuUI.show();
                    } else {
                        mDamuUI.hide();
                    }
                }
            }
        });
    }

    private LiveImMsgListAdapter mLiveImMsgListAdapter;
    private LiveImUserAvatarListAdapter mLiveImUserAvatarListAdapter;
    /**
     * Both message lists share one adapter, so a message added once appears in the half-screen and
     * the full-screen list alike.
     */
    private void initLiveImData() {
        mImAvatarRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        mLiveImUserAvatarListAdapter = new LiveImUserAvatarListAdapter(this);
        mImAvatarRecyclerView.setAdapter(mLiveImUserAvatarListAdapter);

        mImMsgRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        mImMsgRecyclerViewFullScreen.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // Seeds the list with a single welcome row; the same text is also fed to the danmaku
        // below.
        List<LiveImMsgBean> list = new ArrayList<>(1);
        LiveImMsgBean item = new LiveImMsgBean();
        item.setMsgImageResId(R.mipmap.sq_ic_live_heart);
        item.setMessage("欢迎加入一起玩! Enjoy the game together!");
        list.add(item);
        mLiveImMsgListAdapter = new LiveImMsgListAdapter(this, list);
        mImMsgRecyclerView.setAdapter(mLiveImMsgListAdapter);
        mImMsgRecyclerViewFullScreen.setAdapter(mLiveImMsgListAdapter);
        if (mDamuUI != null) {
            mDamuUI.addContent(item.getMessage());
        }

        initInputBox(mLiveImInputTextBox);
        initInputBox(mLiveImInputTextBoxFullScreen);

        mImgSwitchExpand.setOnClickListener(clickSwitchBtn);
        mImgSwitchExpandFullScreen.setOnClickListener(clickSwitchBtn);
    }

    /**
     * Makes the box a single-line field whose keyboard action sends the trimmed text as a chat
     * message from mUserId.
     */
    private void initInputBox(final EditText inputBox) {
        inputBox.setSingleLine(true);
        // IME_FLAG_NO_FULLSCREEN stops the keyboard from taking the whole screen in landscape, and
        // IME_ACTION_SEND shows a send key.
        inputBox.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEND);
        inputBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both DONE and SEND count as sending, so keyboards that report either one work.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEND) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputBox.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    Log.i(TAG, "etHkInput returns input: " + inputBox.getText().toString());
                    String inputValue = inputBox.getText().toString().trim();
                    // The box is cleared before posting; a line that is blank after trimming, such
                    // as "   ", is dropped.
                    inputBox.setText("");
                    // The typed line goes to the room's chat, which the list and the danmaku show.
                    if (!TextUtils.isEmpty(inputValue)) {
                        EventBus.getDefault().post(new ImMessageReceivedEvent(mUserId, inputValue));
                    }
                }
                // True is returned for every action, so the editor's own handling of other actions
                // never runs.
                return true;
            }
        });
    }

    /**
     * Shared by both expand buttons: each tap flips between portrait half-screen and landscape
     * full-screen.
     */
    private View.OnClickListener clickSwitchBtn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "clicked ");
            if (mIsExpendFullScreen) {
                // The orientation is requested first, then the flag and the layout follow, so the
                // layout change and the rotation are issued together.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                mIsExpendFullScreen = false;
                changedToScreen(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                // The half-screen expand button is hidden in full-screen, where its full-screen
                // twin is used instead.
                mImgSwitchExpand.setVisibility(View.VISIBLE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                mIsExpendFullScreen = true;
                changedToScreen(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                mImgSwitchExpand.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Resizes the video container and swaps the half-screen and full-screen overlays; only the
     * landscape branch shows the danmaku and schedules the bottom bar.
     */
    private void changedToScreen(int orientation) {
        ViewGroup.LayoutParams param = mVideoContainer.getLayoutParams();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            // Portrait gives the video a fixed 210 dp height, converted to pixels by Utils.dip2px;
            // the remaining space holds the half-screen chat.
            param.height = Utils.dip2px(this, 210);
            findViewById(R.id.sq_cloudplay_live_halfscreen).setVisibility(View.VISIBLE);
            findViewById(R.id.sq_cloudplay_live_fullscreen).setVisibility(View.GONE);
            if (mLiveImMsgListAdapter != null) {
                mLiveImMsgListAdapter.setMsgBackgroundResId(R.drawable.sq_live_im_message_item_bg);
            }
        } else {
            param.height = ViewGroup.LayoutParams.MATCH_PARENT;

            findViewById(R.id.sq_cloudplay_live_halfscreen).setVisibility(View.GONE);
            findViewById(R.id.sq_cloudplay_live_fullscreen).setVisibility(View.VISIBLE);

            if (mLiveImMsgListAdapter != null) {
                // 0 is passed instead of a drawable id, unlike the portrait branch's message
                // background.
                mLiveImMsgListAdapter.setMsgBackgroundResId(0);
            }

            if (mDamuUI != null) {
                mDamuUI.show();
            }

            // SHOW is handled right away and HIDE after 5000 ms. Earlier HIDE messages are removed
            // first, so the bar stays for 5 s after the latest switch.
            if (mHandler != null) {
                mHandler.removeMessages(FULLSCREEN_BOTTOM_BAR_HIDE);
                mHandler.sendEmptyMessage(FULLSCREEN_BOTTOM_BAR_SHOW);
                mHandler.sendEmptyMessageDelayed(FULLSCREEN_BOTTOM_BAR_HIDE, 5000);
            }
        }
        // The params object is set back on the container so the new height is laid out.
        mVideoContainer.setLayoutParams(param);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Each lookup first resets the configuration to the defaults from setToDefaults, so values
     * such as font scale do not follow the system settings.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config=new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config,res.getDisplayMetrics() );
        return res;
    }

    private void startLoadingAnimation() {
        mLoadingView.startLoading();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Applied on every resume, not only once at creation.
        hideNavigation(getWindow());
        // The callback is set again on each resume so client events reach this activity instance.
        CloudAppClient.setCallBack(this);

        // The connect runs one second after every resume; onDestroy clears the handler, which
        // drops a connect still waiting.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handleConnect();
            }
        }, 1000);
        if (mDamuUI != null) {
            mDamuUI.onResume();
        }
    }

    /**
     * Puts the window in immersive full-screen; a null window or decor view leaves it unchanged.
     */
    private void hideNavigation(Window window) {
        if (null == window){
            return;
        }
        /* 设置window全屏 */
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        /* 设置状态栏、底部虚拟按键（如果有的话）的显示模式 */
        View decorView = window.getDecorView();
        if (null == decorView){
            return;
        }
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN          // 隐藏状态栏
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION   // 隐藏导航栏
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY  // 沉浸式，即可以从边缘滑出系统UI，又可以隐藏状态栏，底部虚拟按键
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );

        /* 窗口可获取焦点，导航栏设为半透明 */
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Together with the cleared NOT_FOCUSABLE flag, this keeps the window focusable and draws
        // a translucent navigation bar when the bar is swiped in.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }

    /**
     * The fragment comes from the layout and must be bound to the client before start or join use
     * it.
     */
    private void initPlayerFragment() {
        mPlayerFragment = (PlayerFragment) getFragmentManager().findFragmentById(R.id.cloud_player_fragment_player);
        CloudAppClient.bindFragment(mPlayerFragment);
        getFragmentManager().beginTransaction().show(mPlayerFragment).commit();
    }

    private void handleConnect() {
        switch (method) {
            case "start":
                start();
                break;
            case "join":
                join();
                break;
            default:
                start();
                break;
        }
    }

    private void start() {
        CloudAppClient.start(mPlayerFragment,mIntentExtras);
    }

    private void join() {
        CloudAppClient.join(mPlayerFragment,mIntentExtras);
    }

    /**
     * Looks up the player views; mHandler must already be set because the loading view receives it
     * here.
     */
    private void initViews() {
        mVideoContainer = findViewById(R.id.sq_cloudplay_video_container);
        mLoadingView = findViewById(R.id.cloud_player_loading_container);
        mLoadingView.setFastLaunch(mFastLaunch);
        mLoadingView.setHandler(mHandler);
        mFloatMenuCtrlPanel = findViewById(R.id.cloud_player_control_bar);
        mLoadingProgressTextContainer = findViewById(R.id.loading_progress_text_container);
        mTphdControlBar = findViewById(R.id.cloud_player_tphd_ctrl_bar);
        // Hides avatars in this bar.
        mTphdControlBar.setIsShowUserAvatar(false);

        initLiveImUI();
    }

    /**
     * The flag is reset and the activity is set as the panel's menu listener before the chat data
     * is loaded.
     */
    private void initUIListener() {
        mIsTphdInitNotifyUpLayer = false;
        mFloatMenuCtrlPanel.setCtrlMenuListener(this);
        initLiveImData();
    }

    /**
     * When the camera permission is denied, only a request with code 0xFF00 is made; the scanner
     * starts on a later call once the permission is granted.
     */
    void startScan() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0xFF00);
        } else {
            Intent intent = new Intent(this, CaptureActivity.class);
            startActivityForResult(intent, SCAN_REQUEST_CODE);
        }
    }

    /**
     * Reports "onLaunchSuccess" with the launch extras, then one second later shows the control
     * panel and ends the loading view.
     */
    @Override
    public void onSuccess() {
        Log.i(TAG,"onSuccess ");
        final StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (null != startConfig) {
            makeCallbackMessage("onLaunchSuccess", 0, "start success", mIntentExtras);
        }

        if (null != mHandler) {
            // Runs on the handler's looper, so the view changes happen on the UI thread even if
            // this callback does not.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mFloatMenuCtrlPanel.setBaseConfig(startConfig, true);
                    mFloatMenuCtrlPanel.setVisibility(View.VISIBLE);
                    mLoadingView.finishLoading();
                }
            }, 1000);
        }
    }

    /**
     * Stops the client first, then reports "onTerminal" with status 0 and an empty message.
     */
    @Override
    public void onTerminated() {
        CloudAppClient.stop();
        Log.i(TAG, "onTerminated ");
        makeCallbackMessage("onTerminal", 0 , "");
    }

    @Override
    public void onFailure(final int code, final String message) {
        Log.i(TAG, "onFailure code " + code + ", message " + message);
        // The client is stopped even when the activity is finishing; only the UI and the callback
        // are skipped then.
        CloudAppClient.stop();

        if (isFinishing()) {
            return;
        }

        // The loading view and the dialog are touched through runOnUiThread because this callback
        // may come from another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != mLoadingView) {
                    mLoadingView.onError(message);
                }
                // The dialog shows the code and text, e.g. code 5 with "timeout" gives "5 :
                // timeout"; its OK button closes the activity.
                alertOkDialog(code + " : " + message);
            }
        });
        // Sent right away, without waiting for the dialog.
        makeCallbackMessage("onFailureConnect", code, message);
    }

    @Override
    public void onMenuOnClick(Activity activity, int code) {
        Log.d(TAG, String.format("menu code is %s  ", code));
    }

    @Override
    public void onProfileReceived(String profile) {
        Log.i(TAG, "onProfileReceived ");
        if (null != mFloatMenuCtrlPanel) {
            mFloatMenuCtrlPanel.setRttInfo(profile);
        }
    }

    /**
     * Only records a new orientation; a repeat of the current one returns early. The dialogs read
     * this value.
     */
    @Override
    public void onOrientationChange(int orientation) {
        Log.d(TAG, String.format(" onOrientationChange  orientation = %s ", orientation));
        if (orientation == mOrientation) {
            return;
        }
        mOrientation = orientation;
        Log.i(TAG, "mOrientation == " + mOrientation);
    }

    @Override
    public void onSlotsInfo(String info) {
        Log.i(TAG, "onSlotsInfo value " + info);
    }

    @Override
    public void onRoomInfoUpdate(String info) {
        Log.i(TAG, "onRoomInfoUpdate value is " + info);
        // Malformed JSON or a failure inside addUsers is caught and only printed, so the member
        // list stays as it was.
        try {
            JSONObject jsonObject = new JSONObject(info);
            final String action = jsonObject.optString("action");
            // Only the "roomUpdateInfo" action updates the control bar and the seats; other
            // actions are only logged.
            if ("roomUpdateInfo".equals(action) && mTphdControlBar != null) {
                mTphdControlBar.addUsers(jsonObject);
                // The room's members take the live seats.
                EventBus.getDefault().post(new ImMembersEvent(null, false,
                        new ArrayList<>(mTphdControlBar.getListMemberBean())));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onExitConfirm() {
        alertExitDialog("确定要退出吗？");
    }

    @Override
    public void onUserExit() {
        Log.i(TAG, "onUserExit");
    }

    /**
     * This and the callbacks below up to onAcquireCtrl are left empty, so those client events are
     * ignored here.
     */
    @Override
    public void onScreenshotUpdate(String uid, String path) {
    }

    @Override
    public void onScreenshotFailed(String s) {

    }

    @Override
    public void onScreenshotAuthFailed(String s) {

    }

    @Override
    public void onApkInstalled(String s) {

    }

    @Override
    public void onApkInstallFailed(String s, String s1) {

    }

    @Override
    public void onHttpResponse(String s) {

    }

    @Override
    public void onExtMessageReceived(Activity activity, String s) {

    }

    @Override
    public void onRebootSuccess() {

    }

    @Override
    public void onRebootFailed(String s) {

    }

    @Override
    public void onExpiredTick(Activity activity, long l) {

    }

    @Override
    public void onRetry(int errCode) {
        Log.d(TAG, "onRetry errCode  " + errCode);
    }

    @Override
    public void onRestoreFilesDownloadFailure(Bundle bundle, String s, String s1) {

    }

    @Override
    public void onRestoreFilesDownloadComplete(String s) {

    }

    @Override
    public void onPayment(Activity activity, String s) {

    }

    @Override
    public void onUserIdle() {

    }

    @Override
    public void onPermissionRequest(String permission) {

    }

    @Override
    public void onPermissionResult(String info) {

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onAcquireCtrl(String msg) {

    }

    @Override
    public void finish() {
        // The fade animation is set after super.finish, which is where overridePendingTransition
        // takes effect.
        super.finish();
        Log.d(TAG, "finish");
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity only when no session is playing; during play it does nothing
        // here.
        if (!CloudAppClient.isPlaying()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key except BACK also goes to the player fragment, and all keys still go to the
        // activity's normal dispatch.
        if (KeyEvent.KEYCODE_BACK != event.getKeyCode()) {
            mPlayerFragment.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        // Stops the danmaku and unregisters from the EventBus so no subscriber runs on the
        // destroyed views.
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        if (mDamuUI != null) {
            mDamuUI.onDestroy();
        }
        EventBus.getDefault().unregister(this);
        if (null != mHandler) {
            // Drops the pending connect, the onSuccess runnable and any delayed bar HIDE; setting
            // the field to null makes later null checks skip the handler.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        if (null != mLoadingView) {
            mLoadingView.onDetached();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful scan is only logged; the result is not used further.
        if (RESULT_OK == resultCode && requestCode == SCAN_REQUEST_CODE) {
            Log.d(TAG, "result ==" + data.getStringExtra("SCAN_RESULT"));
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (null == msg) {
            return false;
        }
        // arg1 is only logged; neither bar message carries a code.
        int errCode = msg.arg1;

        Log.i(TAG, "==== handleMessage =====" + msg.what + " code is " + errCode);
        switch (msg.what) {
            case FULLSCREEN_BOTTOM_BAR_SHOW:
                if (mLiveImBottomBarFullScreen != null) {
                    mLiveImBottomBarFullScreen.setVisibility(View.VISIBLE);
                }
                break;
            case FULLSCREEN_BOTTOM_BAR_HIDE:
                if (mLiveImBottomBarFullScreen != null) {
                    mLiveImBottomBarFullScreen.setVisibility(View.GONE);
                }
                break;
        }

        // True marks every non-null message as handled, including what values with no case.
        return true;
    }

    /**
     * Only one dialog shows at a time: if the exit or error dialog is already up, this request is
     * dropped.
     */
    private void alertExitDialog(String message) {
        if (null != mAlertDialog && mAlertDialog.isShowing()) {
            return;
        }

        mAlertDialog = new CloudPlayerDialog.Builder(this)
                .content(message)
                .cancel("点错了")
                .cancelListener(new CloudPlayerDialog.DialogListener() {
                    @Override
                    public void onClick(AlertDialog dialog) {
                        dialog.dismiss();
                        // Clearing the field after dismissing lets the next exit request build a
                        // fresh dialog.
                        mAlertDialog = null;
                    }
                })
                .confirm("确定")
                .confirmListener(new CloudPlayerDialog.DialogListener() {
                    @Override
                    public void onClick(AlertDialog dialog) {
                        // Confirming stops the client and finishes the activity.
                        terminate(0);
                    }
                })
                .orientation(mOrientation)
                .build();
        mAlertDialog.show();
    }

    /**
     * Like alertExitDialog it skips when a dialog is already showing, so the first error message
     * stays visible.
     */
    private void alertOkDialog(String message) {
        if (null != mAlertDialog && mAlertDialog.isShowing()) {
            return;
        }

        mAlertDialog = new CloudPlayerDialog.Builder(this)
                .content(message)
                .confirm("OK")
                .confirmListener(new CloudPlayerDialog.DialogListener() {
                    @Override
                    public void onClick(AlertDialog dialog) {
                        finish();
                    }
                })
                .orientation(mOrientation)
                .build();
        mAlertDialog.show();
    }

    private void terminate(int code) {
        // Stopping the client comes before finish so the session ends along with the screen.
        CloudAppClient.stop();
        finish();
    }

    /**
     * The control panel is told of every click first; then the view id picks the action.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        if (null != mFloatMenuCtrlPanel) {
            mFloatMenuCtrlPanel.upLayerClickedEvent(v);
        }
        //退出
        if (v.getId() == R.id.sq_cloudplay_ctrl_panel_btn_exit) {
            Log.d(TAG, "click exit");
            onExitConfirm();
            //挂起
        } else if (v.getId() == R.id.sq_cloudplay_ctrl_panel_btn_holdstreaming) {
            Log.d(TAG, "click holdStreaming");
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
            }
            // Hold streaming finishes without stopping the client, unlike exit; the keeping time
            // is sent only in multiplexing mode.
            if (((CloudSdk)CloudSdk.getInstance()).getSdkConfig().isMultiplexing()) {
                CloudAppClient.setKeepingTime(mKeepingTime);
            }
            finish();
            //网络状态
        } else if (v.getId() == R.id.sq_cloudplay_ctrl_panel_btn_showrtt) {
            Log.d(TAG, "click show rtt");
            //返回主页
        } else if (v.getId() == R.id.sq_cloudplay_ctrl_panel_btn_desktop) {
            Log.d(TAG, "click back desktop");
            CloudAppClient.sendKeyHomeEvent();
            //修改设备名称
        } else if (v.getId() == R.id.sq_cloudplay_ctrl_panel_btn_modifydevicename) {
            Log.d(TAG, "click modify device name");
        } else if (v.getId() == R.id.sq_cloudplay_ctrl_panel_btn_samescreen) {
            Log.d(TAG, "click same screen");
            shareTphd(v.getContext());
        } else if (mFloatMenuCtrlPanel != null
                && mFloatMenuCtrlPanel.getFloatButton().equals(v)) {
            Log.d(TAG, "click the float button show/hide " + mFloatMenuCtrlPanel.isFloatMenuOpen());
            // Depending on isFloatMenuOpen at this point, the full-screen bar is hidden, or a
            // pending HIDE is cancelled and the bar is shown with no timeout.
            if (mFloatMenuCtrlPanel.isFloatMenuOpen()) {
                if (mLiveImBottomBarFullScreen != null) {
                    mLiveImBottomBarFullScreen.setVisibility(View.GONE);
                }
            } else {
                if (mHandler != null) {
                    mHandler.removeMessages(FULLSCREEN_BOTTOM_BAR_HIDE);
                }
                if (mLiveImBottomBarFullScreen != null) {
                    mLiveImBottomBarFullScreen.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void makeCallbackMessage(String action, int status, String message) {
        // Passes null extras; JSONObject.put removes a key whose value is null, so these messages
        // have no "bundle" key.
        makeCallbackMessage(action, status, message, null);
    }
    
    /**
     * Builds {"action","status","message","bundle"} and passes it with code 200 to the StartConfig
     * listener; with no config or no listener nothing is sent.
     */
    private void makeCallbackMessage(String action, int status, String message, Bundle extras) {
        try {
            StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
            if (startConfig == null) {
                return;
            }
            if (startConfig.getListener() != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("action", action);
                jsonObject.put("status", status);
                jsonObject.put("message", message);
                jsonObject.put("bundle", extras);
                if (startConfig.getListener() != null) {
                    startConfig.getListener().onMessage(200, jsonObject.toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns SHARE_URL followed by the share id, the package, uKey and uToken, inserted as they
     * are with no URL encoding; it returns null when there is no StartConfig.
     */
    private String createTphdShareData() {
        StartConfig startConfig =  ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (startConfig == null) {
            return null;
        }
        return String.format("%ss=%s&p=%s&k=%s&t=%s", SHARE_URL, CloudAppClient.share(), mPkg,
                startConfig.getuKey(), startConfig.getuToken());
    }

    /**
     * Shows a dialog with a QR code of the share link and a button that copies the link; with no
     * StartConfig nothing is shown.
     */
    private void shareTphd(final Context context) {
        StartConfig startConfig =  ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (startConfig == null) {
            return;
        }

        final String id = CloudAppClient.share();
        final String pkg = mPkg;
        Intent share_intent = new Intent();
        share_intent.setAction(Intent.ACTION_SEND);
        share_intent.setType("text/plain");
        final String shareContent = String.format("%ss=%s&p=%s&k=%s&t=%s", SHARE_URL, id, pkg,
                startConfig.getuKey(), startConfig.getuToken());
        share_intent.putExtra(Intent.EXTRA_TEXT, shareContent);
        final Dialog alertDialog = new Dialog(context, R.style.AcsDialog);
        View view = View.inflate(context, R.layout.sq_view_qrcode, null);
        alertDialog.setContentView(view);

        alertDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        alertDialog.getWindow().setGravity(Gravity.CENTER);
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // The dialog window does not take input focus from the activity window.
        alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE , WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        ImageView btnImageView = view.findViewById(R.id.close);
        ImageView CodeImageView = view.findViewById(R.id.sq_qr_code);
        TextView copyUrlTextView = view.findViewById(R.id.sq_copy_address);
        btnImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        // The QR code is drawn from the same text that the copy button puts on the clipboard, with
        // size 300.
        CodeImageView.setImageBitmap(CodeUtils.createQRCode(shareContent, 300));
        copyUrlTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                manager.setPrimaryClip(ClipData.newPlainText(context.getResources().getString(R.string.sq_cloudplay_share_link), shareContent));
                Toast.makeText(context, context.getResources().getString(R.string.sq_cloudplay_share_link_copied), Toast.LENGTH_SHORT).show();
            }
        });

        alertDialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusImMemberListEvent(ImMembersEvent collapseEvent){
        Log.i(TAG, "onEventBusImMessageEvent " + collapseEvent.groupId);
        if (collapseEvent.isDelete) {
            try {
                // An empty list or a null field lands in the catch. A matching member is removed
                // from the avatar list, and a delete event never falls through to the update below.
                MemberBean deletedMember = collapseEvent.memberBeanList.get(0);
                List<MemberBean> list = mLiveImUserAvatarListAdapter.getListData();
                for (int i = 0, size = list.size(); i < size; ++i) {
                    if (list.get(i).getUserID().equals(deletedMember.getUserID())) {
                        List<MemberBean> remaining = new ArrayList<>(list);
                        remaining.remove(i);
                        // Seats stay padded up to 6, and the placeholders are named by their seat.
                        if (remaining.size() < 6) {
                            MemberBean emptyMember = new MemberBean();
                            emptyMember.setEmpty(true);
                            remaining.add(emptyMember);
                        }
                        for (int j = 0; j < remaining.size(); ++j) {
                            if (remaining.get(j).isEmpty()) {
                                remaining.get(j).setNickname("麦位" + (j + 1));
                            }
                        }
                        mLiveImUserAvatarListAdapter.setData(remaining);
                        mLiveImUserAvatarListAdapter.notifyDataSetChanged();
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A delete event whose member matches no seat changes nothing.
            return;
        }
        if (collapseEvent.memberBeanList != null && collapseEvent.memberBeanList.size() > 0) {
            List<MemberBean> list = new ArrayList<>(6);

            String userId;
            for (final MemberBean item : collapseEvent.memberBeanList) {
                // A member with role 400 fills the top nickname area instead of a seat; all others
                // become seats.
                if (item.getRole() == 400) {
                    userId = item.getUserID();
                    // The nickname is preferred over the user id; text over 6 characters is cut,
                    // e.g. "abcdefgh" shows as "abcdef***", and empty text shows "主播".
                    if (!TextUtils.isEmpty(item.getNickname())) {
                        userId = item.getNickname();
                    }
                    if (!TextUtils.isEmpty(userId) && userId.length() > 6) {
                        userId =  userId.substring(0, 6) + "***";
                    }
                    ((TextView) findViewById(R.id.sq_live_im_master_nick)).setText(TextUtils.isEmpty(userId) ? "主播" : userId);
                    final TextView txFocus = findViewById(R.id.sq_live_im_master_focus);
                    // Clicking only changes the label to "已关注"; a new listener is set on each
                    // update.
                    txFocus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            txFocus.setText("已关注");
                        }
                    });
                } else {
                    list.add(item);
                }
            }

            int currentSize = list.size();
            // Pads to six seats, e.g. two members give placeholders "麦位3" to "麦位6"; with more than
            // six members the row is longer and gets no placeholders.
            if (currentSize < 6) {
                for (int i = currentSize; i < 6; ++i) {
                    MemberBean emptyMember = new MemberBean();
                    emptyMember.setNickname("麦位" + (i + 1));
                    emptyMember.setEmpty(true);
                    list.add(emptyMember);
                }
            }
            // An empty or null member list leaves the seat row unchanged.
            if (mLiveImUserAvatarListAdapter != null) {
                mLiveImUserAvatarListAdapter.setData(list);
                mLiveImUserAvatarListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusImMessageReceivedEvent(ImMessageReceivedEvent event){
        Log.i(TAG, "onEventBusImMessageReceivedEvent senderId " + event.senderId + ", message " + event.message);
        // Each message goes into the shared adapter and the danmaku; only the half-screen list is
        // scrolled to the new last row.
        if (event != null) {
            if (mLiveImMsgListAdapter != null) {
                LiveImMsgBean newItem = new LiveImMsgBean();
                newItem.setSenderUid(event.senderId);
                newItem.setMessage(event.message);
                mLiveImMsgListAdapter.addData(newItem);
                mLiveImMsgListAdapter.notifyDataSetChanged();
                if (mImMsgRecyclerView != null) {
                    // getItemCount() - 1 is the row just added, e.g. 5 rows scroll to position 4.
                    mImMsgRecyclerView.smoothScrollToPosition(mLiveImMsgListAdapter.getItemCount() - 1);
                }
            }
            if (mDamuUI != null) {
                mDamuUI.addContent(event.message);
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged " + newConfig.orientation);

        // Only logs the new orientation before the default handling; the layout changes are done
        // by changedToScreen.
        super.onConfigurationChanged(newConfig);
    }
}
