/*
 * Runs the floating control panel of a cloud streaming session: a draggable float button that
 * slides aside on its own, plus a menu that subclasses expand and collapse. mHandler drives the
 * button's motion. MSG_SHOW_BUTTON animates it to x = 0 and queues MSG_HIDE_BUTTON 2000 ms later,
 * unless the menu is expanded. setBaseConfig stores the StartConfig, which the profile,
 * default-state and device code dereference, and applies FloatUIConfig overrides. The quality and
 * device popups send choices to CloudAppClient or LaunchHelper and store them in SpConst.
 * setRttInfo sorts each round-trip reading into three tiers and restyles the RTT view and float
 * button whenever the tier changes.
 */
package com.sq.sdk.zennorio.ui.ctrl;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zallevan.client.api.CloudAppClient;
import com.sq.sdk.zennorio.FloatUIConfig;
import com.sq.sdk.zennorio.LaunchHelper;
import com.sq.sdk.zennorio.Log;
import com.sq.sdk.zennorio.R;
import com.sq.sdk.zennorio.SpConst;
import com.sq.sdk.zennorio.StartConfig;
import com.sq.sdk.zennorio.Utils;
import com.sq.sdk.zennorio.base.BaseRecyclerViewAdapter;
import com.sq.sdk.zennorio.base.BaseViewHolder;
import com.sq.sdk.zennorio.ui.MoveTouchListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * The constructors call initView, initListener and initBehavior in that order, before any subclass
 * field initializer runs, so a subclass's getCustomViewLayoutId must not depend on its own
 * instance fields.
 */
public abstract class AbsControlPanel  extends FrameLayout {
    /**
     * Static, so every instance shares it; initView overwrites it with the runtime class name, and
     * the most recently constructed panel's name wins.
     */
    protected static String TAG = AbsControlPanel.class.getSimpleName();

    protected FrameLayout mComponentContainer;
    protected View mRootComponentsView;
    protected TextView mFloatButton;

    /**
     * Delay in milliseconds between the button sliding in and the queued hide message.
     */
    private static final int HIDE_BUTTON_INTERVAL = 2000;
    /**
     * Message codes handled by mHandler; removeMessages(MSG_HIDE_BUTTON) in onMove relies on these
     * values being distinct.
     */
    private static final int MSG_SHOW_BUTTON = 0;
    private static final int MSG_HIDE_BUTTON = 1;

    protected int[] mRootComponentViewLoc = new int[2];
    /**
     * Holds the x and y last passed to setFloatButtonLocXY, truncated to int, and stays {0, 0}
     * until then; MSG_HIDE_BUTTON animates the button back to dip2px of entry 0.
     */
    protected int[] mFloatButtonLocation = new int[2];
    /**
     * Set to true when the show animation starts and to false when the hide animation starts.
     */
    protected AtomicBoolean mShown = new AtomicBoolean(false);
    /**
     * Read by the float button click to choose between expanding and collapsing, by
     * sendHideMessage to hold the button in view, and by isFloatMenuOpen; in this class only
     * initBehavior writes it, setting false.
     */
    protected AtomicBoolean mExpand = new AtomicBoolean(false);

    protected View.OnClickListener mOnClickMenuListener;
    /**
     * The profile option that is currently marked selected; mProfileClickListener compares ids
     * against it to ignore a repeat tap and clears its selected state on a new pick.
     */
    protected View mSelectedView;
    protected StartConfig mStartConfig;
    /**
     * Adapter position that the device list highlights and that a device click compares against;
     * it is seeded from config.getDevicePosition().
     */
    protected int mSelectedDeviceIndex;
    protected int mDeviceSize;


    /**
     * Colour strings indexed by tier: 0 for NICE, 1 for SLOW, 2 for BAD, each parsed with
     * Color.parseColor in getRttColor.
     */
    private static final String[] RTT_COLOR_DEFAULT = {"#4CAF50","#F09536","#F50000"};
    /**
     * Float button backgrounds indexed like the colours; entries 0 and 1 hold the same resource,
     * so NICE and SLOW show the same image by default.
     */
    private static final int[] RTT_FLOAT_BTN_RES_IMG_DEFAULT = {R.mipmap.sq_signal_btn_good, R.mipmap.sq_signal_btn_good,R.mipmap.sq_signal_btn_bad};
    /**
     * setBaseConfig replaces these two arrays only with arrays longer than two entries, so indexes
     * 0 to 2 in getRttColor and getRttImgRes stay in range.
     */
    private String[] mRTTColorsArrays = RTT_COLOR_DEFAULT;
    private int[] mRTTFloatBtnResImgArrays = RTT_FLOAT_BTN_RES_IMG_DEFAULT;
    /**
     * showProfilePop creates a new instance on each call; the field lets mProfileClickListener
     * dismiss the one on screen after a pick.
     */
    private PopupWindow mQualityPopupWindow;
    /**
     * Built once on the first showDeviceList call and reused; a device pick dismisses it and sets
     * it to null, so the next call rebuilds it from the list passed in then.
     */
    private PopupWindow mDeviceListPopupWin;
    /**
     * Only compared with Gravity.BOTTOM when a popup is placed; any other value, including the
     * default 0, selects the drop-down placement.
     */
    protected int mMenuUIGravity;
    /**
     * When true, setFloatBtnDefaultState marks the same-screen button as selected.
     */
    private boolean mIsOpenTphdFloatBtnDefault;
    /**
     * Last RTT tier that was applied; it starts null, so the first reading of any tier always
     * updates the views.
     */
    private  RTT mRtt;

    public AbsControlPanel(Context context) {
        this(context, null);
    }

    public AbsControlPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The two constructors run the same three init steps in the same order; the other two
     * constructors delegate down to this one.
     */
    public AbsControlPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
        initListener();
        initBehavior();
    }

    public AbsControlPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
        initListener();
        initBehavior();
    }

    /**
     * The menu starts hidden and collapsed; the null check covers a subclass whose initView leaves
     * the component view unset.
     */
    protected void initBehavior() {
        if (null != mRootComponentsView) {
            mRootComponentsView.setVisibility(GONE);
            mExpand.set(false);
        }
    }

    protected IShownListener mListener;

    /**
     * Replaces any earlier listener; passing null clears it.
     */
    public void setShownListener(IShownListener listener) {
        this.mListener = listener;
    }

    protected void initListener() {
        // MoveTouchListener(true) makes the button draggable; both overrides below hook into its
        // move handling.
        mFloatButton.setOnTouchListener(new MoveTouchListener(true){
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                return super.onTouch(v, event);
            }

            @Override
            protected void onMove(View v, float xDistance, float yDistance) {
                super.onMove(v, xDistance, yDistance);
                if (mHandler != null) {
                    mHandler.removeMessages(MSG_HIDE_BUTTON);
                }
            }

            @Override
            protected void reLayout(View v) {
                hideButton();
            }
        });

        mFloatButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Position is read here to detect whether the button sits partly off the left
                // edge.
                float x = mFloatButton.getX();
                float y = mFloatButton.getY();
                Log.d(TAG,"onClick float button location left = "+x+", top = "+y);
                //双击打开操作面板模式
                if (mStartConfig != null && mStartConfig.isDoubleClickOpenFloatMenu()) {
                    // In double-click mode a negative x means the button is parked off the left
                    // edge; the first tap only slides it back in and queues its next hide, and a
                    // second tap then toggles the menu.
                    if (x < 0) { //按钮收起在屏幕边缘, 先显示按钮
                        if (null != mHandler) mHandler.sendEmptyMessage(MSG_SHOW_BUTTON);
                        return;
                    }
                    if (!mExpand.get()) { //如果未展开, 则展开
                        showMenuItem();
                    } else { //如果展开, 则收缩
                        hideMenuItem();
                    }
                } else {
                    // Without double-click mode, every tap toggles the menu whatever the button's
                    // position.
                    if (!mExpand.get()) { //如果未展开, 则展开
                        showMenuItem();
                    } else { //如果展开, 则收缩
                        hideMenuItem();
                    }
                }
            }
        });
    }


    protected abstract void showMenuItem();

    protected abstract void hideMenuItem();

    /**
     * Shared by the profile options in the menu layout and in the quality popup. On a pick it
     * moves the selection, maps the view id to a type (auto 0, speed 1, normal 2, high 3) and
     * sends that type to CloudAppClient. It then closes the popup, copies the label to the quality
     * button, notifies the FloatUIConfig listener and stores the type.
     */
    private final OnClickListener mProfileClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "onClick profile v = " + v);
            // Ids are compared, not references, so a popup option counts as the same choice as the
            // menu option with that id; tapping the current profile again sends nothing.
            if (mSelectedView != null && v.getId() == mSelectedView.getId()) {
                Log.i(TAG,"double clicked return");
                return;
            }
            if (mSelectedView != null && v != mSelectedView) {
                mSelectedView.setSelected(false);
            }
            mSelectedView = v;
            mSelectedView.setSelected(true);
            int id = v.getId();
            Log.d(TAG, "onClick profile id = " + id);
            // -1 marks an id outside the four options; such a click sends no profile but still
            // stores -1, and the pre-selection switches treat -1 as auto through their default
            // branches.
            int profileType = -1;
            if (id == R.id.sq_cloudplay_ctrl_panel_sec_profile_auto) {
                profileType = 0;
            } else if (id == R.id.sq_cloudplay_ctrl_panel_sec_profile_speed) {
                profileType = 1;
            } else if (id == R.id.sq_cloudplay_ctrl_panel_sec_profile_normal) {
                profileType = 2;
            } else if (id == R.id.sq_cloudplay_ctrl_panel_sec_profile_high) {
                profileType = 3;
            }
            if (profileType != -1) {
                CloudAppClient.setProfile(profileType);
            }
            if (null != mQualityPopupWindow && mQualityPopupWindow.isShowing()) {
                mQualityPopupWindow.dismiss();
            }

            // The quality button shows the label of the chosen profile; if either view is not a
            // TextView, the label stays as it was.
            View btnQuality = mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_quality);
            if (btnQuality != null && btnQuality instanceof TextView && v instanceof TextView) {
                TextView textQuality = (TextView) btnQuality;
                TextView textSecProfile = (TextView) v;
                textQuality.setText(textSecProfile.getText().toString());
            }
            upLayerClickedEvent(v);
            // Requires mStartConfig to be set; the stored type is keyed by the user phone id and
            // read back by showProfilePop and selectedProfileInDefault.
            SpConst.putCloudPhoneProfileSelState(v.getContext(), mStartConfig.getUserPhoneId(), profileType);
            Log.d(TAG, "========= onClick profile update done =========== ");
        }
    };
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the panel, so the
     * panel must be constructed on a thread that has a Looper, normally the UI thread.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOW_BUTTON: {
                    Log.d(TAG, "show button view");

                    // Animates the x property to 0, the left edge of the parent, over 300 ms.
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mFloatButton, "x", 0);
                    objectAnimator.setDuration(300).start();

                    mShown.set(true);
                    // Each show queues a hide 2000 ms later; while the menu is expanded,
                    // sendHideMessage queues nothing and the button stays in view.
                    sendHideMessage();
                }
                break;
                case MSG_HIDE_BUTTON: {
                    Log.d(TAG, "hide button view");

                    // The hide target is entry 0 of mFloatButtonLocation passed through dip2px.
                    // With no location set, that entry is 0, so the target is dip2px(0).
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mFloatButton, "x", Utils.dip2px(getContext(), mFloatButtonLocation[0]));
                    objectAnimator.setDuration(300).start();

                    mShown.set(false);
                }
                break;
            }
        }
    };


    /**
     * With a non-null root, View.inflate attaches the layout and returns the root itself. So main
     * is this panel and mRootComponentsView is mComponentContainer, and later findViewById calls
     * search that whole container.
     */
    protected void initView() {
        TAG = this.getClass().getSimpleName();
        View main = inflate(getContext(), R.layout.sq_layout_cloudplay_ctr_main, this);
        mComponentContainer = main.findViewById(R.id.sq_cloudplay_ctrl_panel_component);
        // The subclass layout is inflated here, during construction.
        mRootComponentsView = inflate(getContext(), getCustomViewLayoutId(), mComponentContainer);
        mFloatButton = main.findViewById(R.id.sq_cloudplay_ctrl_panel_float);
    }
    /**
     * Must return a layout resource; it is called from the constructor, before subclass fields are
     * initialized.
     */
    protected abstract int getCustomViewLayoutId();

    /**
     * sendEmptyMessageDelayed does not merge messages, so each call adds one more MSG_HIDE_BUTTON
     * to the queue.
     */
    protected void sendHideMessage() {
        Log.d(TAG, "sendHideMessage expand ? " + mExpand.get());
        if (mExpand.get()) {
            return;
        }
        if (null != mHandler) {
            mHandler.sendEmptyMessageDelayed(MSG_HIDE_BUTTON, HIDE_BUTTON_INTERVAL);
        }
    }

    /**
     * Used after a drag ends and after a location change: it clears every queued message, shows
     * the button at once and queues a hide.
     */
    protected void hideButton() {
        if (null != mHandler) {
            // A null token removes all pending callbacks and messages of any code.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.sendEmptyMessage(MSG_SHOW_BUTTON);
        }
        sendHideMessage();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops queued show and hide messages so that no animation targets a panel that has left
        // the window.
        if (null != mHandler) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Requires mRootComponentsView to be non-null. The listener goes on every action button found,
     * and ids missing from the layout are skipped. Later in this method the quality and
     * change-phone buttons get their own click handlers, which replace the one set on the
     * change-phone button here. setBaseConfig calls this again after swapping the menu layout.
     */
    public void setCtrlMenuListener(OnClickListener listener) {
        this.mOnClickMenuListener = listener;
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_exit), listener);
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_holdstreaming), listener);
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_camera), listener);
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_desktop), listener);
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_location), listener);
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_mic), listener);
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_modifydevicename), listener);
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_showrtt), listener);
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_reboot), listener);
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_upload), listener);
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_share), listener);
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_samescreen), listener);
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_sys_nav_bar), listener);
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_resolution), listener);
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_screenshot), listener);
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_changecloudphone), listener);
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_mute), listener);

        // Profile options always use the internal listener, whatever listener the caller passes.
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_auto), mProfileClickListener);
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_speed), mProfileClickListener);
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_high), mProfileClickListener);
        initComponentListener(mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_normal), mProfileClickListener);

        View qualityButton = mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_quality);
        if (qualityButton != null) {
            qualityButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProfilePop(v);
                }
            });
        }

        // Reads the device list through getDevicePhoneList on each click, so a subclass override
        // supplies the current list.
        View cloudPhoneButton = mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_changecloudphone);
        if (cloudPhoneButton != null) {
            cloudPhoneButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeviceList(v,getDevicePhoneList());
                }
            });
        }
    }

    /**
     * 禁用或启用
     * @param isEnable boolean
     */
    public void setEnableInStreamingMenuButton(boolean isEnable) {
        // Views that the layout lacks are skipped; the exit and reboot buttons are not in this
        // list, so this call leaves them unchanged.
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_btn_desktop,isEnable);
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_btn_holdstreaming, isEnable);
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_btn_samescreen,isEnable);
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_btn_changecloudphone, isEnable);
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_btn_showrtt, isEnable);
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_btn_quality, isEnable);
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_btn_upload,isEnable);
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_btn_mic,isEnable);
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_btn_camera,isEnable);
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_btn_location,isEnable);
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_btn_share,isEnable);
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_btn_sys_nav_bar,isEnable);
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_btn_modifydevicename, isEnable);
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_btn_screenshot,isEnable);

        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_btn_mute,isEnable);

        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_btn_resolution, isEnable);

        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_sec_profile_auto,isEnable);
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_sec_profile_speed,isEnable);
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_sec_profile_high,isEnable);
        findViewIdAndEnable(R.id.sq_cloudplay_ctrl_panel_sec_profile_normal,isEnable);
    }

    /**
     * findViewId
     * @param viewId int
     * @param enable boolean
     */
    private void findViewIdAndEnable(int viewId,boolean enable){
        // A null result means the current layout has no such id, and nothing changes.
        View view = mRootComponentsView.findViewById(viewId);
        if (view != null) {
            view.setEnabled(enable);
        }
    }

    /**
     * 获取设备列表
     * @return List
     */
    protected List<String> getDevicePhoneList(){
        // Returns an empty list by default, which makes showDeviceList show the change-phone toast
        // instead of a list.
        return new ArrayList<>();
    }

    /**
     * A null listener clears the view's click handling.
     */
    private void initComponentListener(View find, @Nullable OnClickListener listener) {
        if (null != find) {
            find.setOnClickListener(listener);
        }
    }

    /**
     * Requires mStartConfig; it restores the persisted profile, navigation bar, mute and
     * same-screen states onto the current menu views.
     */
    protected void setFloatBtnDefaultState() {
        selectedProfileInDefault();

        // A stored navigation bar state of 0 is shown as the selected state of the nav bar button.
        if (SpConst.getUserNavigatorBarState(getContext(),mStartConfig.getUserPhoneId()) == 0) {
            View sysNavBarButton = mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_sys_nav_bar);
            if (sysNavBarButton != null) {
                sysNavBarButton.setSelected(true);
            }
        }

        boolean cloudPhoneMuteState = SpConst.getCloudPhoneMuteState(getContext(), mStartConfig.getUserPhoneId());
        if (cloudPhoneMuteState) {
            View muteView = mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_mute);
            if (muteView != null) {
                muteView.setSelected(true);
            }
            // The voice is muted through the client even when the layout has no mute button.
            CloudAppClient.muteVoice(true);

        }
        Log.i(TAG,"setFloatBtnDefaultState mIsOpenTphdAvatarBar "+mIsOpenTphdFloatBtnDefault);
        if (mIsOpenTphdFloatBtnDefault) {
            View floatBtnSameScreenAvatar = mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_samescreen);
            if (floatBtnSameScreenAvatar != null) {
                floatBtnSameScreenAvatar.setSelected(true);
            }
        }
    }

    /**
     * set
     * @param config StartConfig
     * @param isFirstFrameSuccess boolean
     */
    public void setBaseConfig(StartConfig config, boolean isFirstFrameSuccess) {
        // A null config is ignored and leaves any earlier config in place; with no menu view, only
        // the config is stored.
        Log.i(TAG,"isFirstFrameSuccess "+isFirstFrameSuccess);
        if (config == null) {
            return;
        }

        mStartConfig = config;
        if (mRootComponentsView == null) {
            return;
        }
        // get(getDevicePosition()) throws when the position lies outside the name list; the
        // exception is caught, and the title keeps its text.
        try{
            TextView title = mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_txt_title);
            if (title != null && config.getDeviceNameList() != null) {
                title.setText(config.getDeviceNameList().get(config.getDevicePosition()));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        mDeviceSize = config.getDeviceSize();
        mSelectedDeviceIndex = config.getDevicePosition();

        FloatUIConfig floatUIConfig = config.getFloatUIConfig();
        if (floatUIConfig != null) {

            // A value of 0 means unset for every resource id and for the gravity in FloatUIConfig.
            if (floatUIConfig.floatIconResId != 0) {
                Log.d(TAG,"setBaseConfig customize float button icon ");
                setFloatButtonResImg(floatUIConfig.floatIconResId);
            }

            // Only a two-entry array is applied; any other length keeps the current position.
            if (floatUIConfig.floatIconLocation != null && floatUIConfig.floatIconLocation.length == 2) {
                Log.d(TAG,"setBaseConfig customize float button icon location "+floatUIConfig.floatIconLocation[0]+", "+floatUIConfig.floatIconLocation[1]);
                setFloatButtonLocXY(floatUIConfig.floatIconLocation[0], floatUIConfig.floatIconLocation[1]);
            }

            if (floatUIConfig.floatMenuLayoutResId != 0) {
                try {
                    Log.d(TAG,"setBaseConfig customize floatMenuBtnLayout ");
                    if (mComponentContainer != null) {
                        // The menu views are swapped after the title was written above, so the
                        // replaced layout's title view is not filled by this call. Listeners are
                        // then re-bound with the saved listener, which is null if
                        // setCtrlMenuListener has not been called yet.
                        mComponentContainer.removeAllViews();
                        mRootComponentsView = inflate(getContext(), floatUIConfig.floatMenuLayoutResId, mComponentContainer);
                        setCtrlMenuListener(mOnClickMenuListener);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (floatUIConfig.floatMenuLayoutBackgroundResId != 0) {
                Log.d(TAG,"setBaseConfig customize floatMenuLayoutBackgroundResId ");
                if (mRootComponentsView != null) {
                    try {
                        // The custom background needs this id in the current menu layout; without
                        // it nothing changes.
                        View floatMenuBtnLayout =  mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_layout_menu_root);
                        if (floatMenuBtnLayout != null) {
                            floatMenuBtnLayout.setBackgroundResource(floatUIConfig.floatMenuLayoutBackgroundResId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            if (floatUIConfig.floatMenuGravity != 0) {
                Log.d(TAG,"setBaseConfig customize floatMenuGravity "+floatUIConfig.floatMenuGravity);
                setComponentViewGravity(floatUIConfig.floatMenuGravity);
            }

            if (floatUIConfig.menuNetRTTColors!= null ) {
                Log.d(TAG,"setBaseConfig customize menuNetRTTColors "+floatUIConfig.menuNetRTTColors.length);
                // An array of two or fewer entries is ignored, because getRttColor reads index 2.
                if (floatUIConfig.menuNetRTTColors.length > 2) {
                    mRTTColorsArrays = floatUIConfig.menuNetRTTColors;
                }
            }

            if (floatUIConfig.floatBtnNetRTTImgResId != null) {
                Log.d(TAG,"setBaseConfig customize floatBtnNetRTTImgResId "+floatUIConfig.floatBtnNetRTTImgResId.length);
                if (floatUIConfig.floatBtnNetRTTImgResId.length > 2) {
                    mRTTFloatBtnResImgArrays = floatUIConfig.floatBtnNetRTTImgResId;
                    // The float button switches to the NICE image as soon as custom images are
                    // given.
                    setFloatButtonResImg(mRTTFloatBtnResImgArrays[0]);
                }

            }
        }
        // Until the first frame has arrived the voice is always muted; after that, the persisted
        // mute state decides.
        if (isFirstFrameSuccess) {
            boolean cloudPhoneMuteState = SpConst.getCloudPhoneMuteState(getContext(), mStartConfig.getUserPhoneId());
            if (cloudPhoneMuteState) {
                View muteView = mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_mute);
                if (muteView != null) {
                    muteView.setSelected(true);
                    CloudAppClient.muteVoice(true);
                }
            } else {
                CloudAppClient.muteVoice(false);
            }
        } else {
            CloudAppClient.muteVoice(true);
        }
    }

    /**
     * The RTT images also set this background, so a later tier change replaces an icon set here.
     */
    public void setFloatButtonResImg(int res) {
        mFloatButton.setBackgroundResource(res);
    }

    /**
     * A 0 in either coordinate counts as unset and is ignored. Values are truncated to int and
     * used as the left and top margins. Example: (12.7, 300) stores {12, 300}; repeating (12.7,
     * 300) compares 12 with 12.7, so the layout and the show-and-hide cycle run again.
     */
    public void setFloatButtonLocXY(float x, float y) {
        if (x == 0 || y == 0) {
            return;
        }
        if (mFloatButtonLocation[0] == x && mFloatButtonLocation[1] == y) {
            return;
        }
        mFloatButtonLocation[0] = (int) x;
        mFloatButtonLocation[1] = (int) y;

        try {
            // The cast assumes FrameLayout parameters; any other parameter type throws, and the
            // error is caught and logged.
            FrameLayout.LayoutParams layoutParams = (LayoutParams) mFloatButton.getLayoutParams();
            layoutParams.topMargin = (int) y;
            layoutParams.leftMargin = (int) x;
            mFloatButton.setLayoutParams(layoutParams);
        }catch (Exception e){
            e.printStackTrace();
        }
        hideButton();
    }

    /**
     * Only stored; showDeviceList and showProfilePop read it each time they place a popup.
     */
    public void setComponentViewGravity(int gravity) {
        mMenuUIGravity = gravity;
    }

    /**
     * 显示设备列表
     * @param v1 view
     * @param list List
     */
    protected void showDeviceList(View v1,List<String> list) {
        // An empty list and a one-entry list give the same toast, since there is no other device
        // to switch to.
        if (list == null || list.isEmpty()) {
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.sq_cloudplay_change_phone_alert), Toast.LENGTH_SHORT).show();
            return;
        }
        if (list.size() == 1) {
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.sq_cloudplay_change_phone_alert), Toast.LENGTH_SHORT).show();
            return;
        }
        // The adapter keeps the list from the call that built it, and later calls reuse that popup
        // and list until a device pick clears the field.
        if (mDeviceListPopupWin == null) {
            int layoutId = R.layout.sq_cloudplay_ctr_device_list;
            if (mStartConfig != null && mStartConfig.getFloatUIConfig() != null  && mStartConfig.getFloatUIConfig().deviceListMainLayoutResId != 0) {
                layoutId = mStartConfig.getFloatUIConfig().deviceListMainLayoutResId;
            }
            View view = inflate(getContext(), layoutId, null);

            if (view == null) {
                return;
            }
            // A custom device list layout must contain this RecyclerView id; without it the method
            // returns silently, and the field stays null.
            RecyclerView recyclerView = view.findViewById(R.id.sq_cloudplay_ctrl_panel_recyclerview_device_list);
            if (recyclerView  == null) {
                return;
            }
            try {
                if (mStartConfig != null && mStartConfig.getFloatUIConfig() != null && mStartConfig.getFloatUIConfig().deviceListLayoutBackgroundResId != 0) {
                    Log.i(TAG,"showDeviceList customize layout background");
                    recyclerView.setBackgroundResource(mStartConfig.getFloatUIConfig().deviceListLayoutBackgroundResId);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            recyclerView.setAdapter(new BaseRecyclerViewAdapter<String>(getContext(), list) {
                @Override
                public int getItemCount() {
                    return list.size();
                }

                @Override
                public int getItemType(int position) {
                    try {
                        if (mStartConfig != null && mStartConfig.getFloatUIConfig() != null && mStartConfig.getFloatUIConfig().deviceListItemLayoutResId != 0) {
                            Log.i(TAG,"showDeviceList customize layout");
                            return mStartConfig.getFloatUIConfig().deviceListItemLayoutResId;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return R.layout.sq_item_cloudplay_ctr_device_list_name;
                }

                @Override
                public void onBindData(BaseViewHolder holder, final String data, final int position, int itemType) {
                    View name = holder.getView(R.id.sq_cloudplay_ctrl_panel_device_list_item_name);
                    if (name != null && name instanceof TextView) {
                        ((TextView) name).setText(data);
                    }
                    if (name != null) {
                        // Only the row whose position equals mSelectedDeviceIndex is marked
                        // selected, so the current device stands out.
                        if (position == mSelectedDeviceIndex) {
                            name.setSelected(true);
                        } else {
                            name.setSelected(false);
                        }
                    }
                    try {
                        // The last row hides its divider and every other row shows it, because
                        // recycled holders may come with either state.
                        if (position == list.size() -1) {
                            View divider = holder.getView(R.id.sq_cloudplay_ctrl_panel_device_list_item_divider);
                            if (divider != null) {
                                divider.setVisibility(GONE);
                            }
                        } else {
                            View divider = holder.getView(R.id.sq_cloudplay_ctrl_panel_device_list_item_divider);
                            if (divider != null) {
                                divider.setVisibility(VISIBLE);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // A click dismisses the popup and clears it. Picking the current device stops
                    // there; otherwise the index and title change, LaunchHelper switches to the
                    // new index with the menu listener, and the FloatUIConfig listener is told.
                    holder.itemView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v1) {
                            Log.d(TAG, "change to device " + data);
                            if (mDeviceListPopupWin != null && mDeviceListPopupWin.isShowing()) {
                                mDeviceListPopupWin.dismiss();
                                mDeviceListPopupWin = null;
                            }
                            if (mSelectedDeviceIndex == position ) {
                                return;
                            }
                            mSelectedDeviceIndex = position;
                            try {
                                TextView title = mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_txt_title);
                                if (title != null) {
                                    title.setText(data);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            //切换设备
                            LaunchHelper.actionChangeDevice(mContext, mStartConfig, mSelectedDeviceIndex,mOnClickMenuListener);

                            upLayerClickedEvent(v1);
                        }
                    });
                }
            });

            // A transparent background, outside touch and focus are set together so that a tap
            // outside closes the popup.
            mDeviceListPopupWin = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mDeviceListPopupWin.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mDeviceListPopupWin.setOutsideTouchable(true);
            mDeviceListPopupWin.setTouchable(true);
            mDeviceListPopupWin.setFocusable(true);
        }

        // With custom placement, showing the popup is left entirely to the listener; if none is
        // set, the popup is not shown.
        if (mStartConfig != null && mStartConfig.getFloatUIConfig() != null && mStartConfig.getFloatUIConfig().customizeSecPopupWinLocation) {
            if (mStartConfig.getFloatUIConfig().floatUIEventListener != null) {
                mStartConfig.getFloatUIConfig().floatUIEventListener.showPopupWindow(mDeviceListPopupWin, v1);
            }
        } else {
            int[] location = new int[2];
            v1.getLocationInWindow(location);
            Log.i(TAG,"showDeviceList x  "+location[0]+", y "+location[1]);
            // Example for bottom gravity: an anchor at (400, 1800) on a screen 2000 high shows the
            // popup with x offset -200, 200 pixels above the bottom. Otherwise, an anchor at (400,
            // 600) that is 100 wide drops down with offsets (350, -300).
            if (mMenuUIGravity == Gravity.BOTTOM) {
                Log.i(TAG,"showDeviceList showAtLocation ");
                mDeviceListPopupWin.showAtLocation(v1, Gravity.BOTTOM, -location[0] / 2, Utils.getScreenHeight(getContext()) -  location[1]);
            } else {
                Log.i(TAG,"showDeviceList showAsDropDown ");
                int width2 = v1.getWidth();
                mDeviceListPopupWin.showAsDropDown(v1, location[0] - width2 / 2, -location[1] / 2, Gravity.TOP);
            }
        }
    }

    /**
     * Inflated without a parent, so the view is detached until a popup shows it or it is dropped.
     */
    private View loadFloatUIPopupListProfileView() {
        @LayoutRes int  resQualityList = R.layout.sq_layout_cloudplay_ctr_profile_list_default;
        if (mStartConfig != null && mStartConfig.getFloatUIConfig() != null && mStartConfig.getFloatUIConfig().qualityListLayoutResId != 0) {
            resQualityList = mStartConfig.getFloatUIConfig().qualityListLayoutResId;
        }
        return inflate(getContext(), resQualityList, null);
    }

    /**
     * 显示画质选择弹窗
     * @param v View
     */
    protected void showProfilePop(View v) {
        if (v == null) {
            return ;
        }
        View view = loadFloatUIPopupListProfileView();

        TextView auto = view.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_auto);
        TextView speed = view.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_speed);
        TextView normal = view.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_normal);
        TextView high = view.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_high);

        mQualityPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mQualityPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mQualityPopupWindow.setOutsideTouchable(true);
        mQualityPopupWindow.setTouchable(true);
        mQualityPopupWindow.setFocusable(true);

        auto.setOnClickListener(mProfileClickListener);
        speed.setOnClickListener(mProfileClickListener);
        normal.setOnClickListener(mProfileClickListener);
        high.setOnClickListener(mProfileClickListener);
        // Pre-selects the stored type; 0, -1 and any other unknown value fall to auto.
        int selectedProfileType = SpConst.getCloudPhoneProfileSelState(getContext(), mStartConfig.getUserPhoneId());
        switch (selectedProfileType) {
            case 1:
                speed.setSelected(true);
                mSelectedView = speed;
                break;
            case 2:
                normal.setSelected(true);
                mSelectedView = normal;
                break;
            case 3:
                high.setSelected(true);
                mSelectedView = high;
                break;
            default:
                auto.setSelected(true);
                mSelectedView = auto;
                break;
        }

        int[] location = new int[2];
        v.getLocationInWindow(location);

        if (mStartConfig != null && mStartConfig.getFloatUIConfig() != null && mStartConfig.getFloatUIConfig().customizeSecPopupWinLocation) {
            if (mStartConfig.getFloatUIConfig().floatUIEventListener != null) {
                mStartConfig.getFloatUIConfig().floatUIEventListener.showPopupWindow(mQualityPopupWindow, v);
            }
        } else {
            // With bottom gravity, an anchor at (400, 1800) on a 2000-high screen gives x offset
            // 200, 200 pixels above the bottom; otherwise the popup drops below the anchor,
            // shifted right by half its x.
            if (mMenuUIGravity == Gravity.BOTTOM) {
                mQualityPopupWindow.showAtLocation(v, Gravity.BOTTOM, location[0] / 2, Utils.getScreenHeight(getContext()) -  location[1]);
            } else {
                mQualityPopupWindow.showAsDropDown(v, location[0] / 2, 0);
            }
        }

    }

    /**
     * 设置默认的码率参数
     */
    public void selectedProfileInDefault() {
        if (mRootComponentsView == null) {
            return;
        }
        try {
            View auto = mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_auto);
            View normal = mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_normal);
            View high = mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_high);
            View speed = mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_speed);
            if (auto == null) {
                View view = loadFloatUIPopupListProfileView();
                auto = view.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_auto);
                normal = view.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_normal);
                high = view.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_high);
                speed = view.findViewById(R.id.sq_cloudplay_ctrl_panel_sec_profile_speed);
            }
            // Requires mStartConfig to be set; a null config throws here, and the exception is
            // caught below.
            int selectedProfileType = SpConst.getCloudPhoneProfileSelState(getContext(), mStartConfig.getUserPhoneId());
            Log.d(TAG, "selectedProfileInDefault type = " + selectedProfileType);
            switch (selectedProfileType) {
                case 1: {
                    if (speed != null) {
                        speed.setSelected(true);
                        mSelectedView = speed;
                    }
                    break;
                }
                case 2: {
                    if (normal != null) {
                        normal.setSelected(true);
                        mSelectedView = normal;
                    }
                    break;
                }
                case 3: {
                    if (high != null) {
                        high.setSelected(true);
                        mSelectedView = high;
                    }
                    break;
                }
                // For auto, performClick runs mProfileClickListener only if setCtrlMenuListener
                // attached it; that sends profile 0, stores it and notifies the listener, unless
                // the selected id is already auto. The other types are only marked selected and
                // are not sent to the client.
                default: {
                    if (auto != null) {
                        auto.performClick();
                        mSelectedView = auto;
                    }
                }
                break;
            }
            // Copies the selected option's label to the quality button so it matches the restored
            // choice.
            View button = mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_quality);
            if (button != null && button instanceof TextView && mSelectedView != null && mSelectedView instanceof TextView) {
                TextView textQuality = (TextView) button;
                TextView textSecProfile = (TextView) mSelectedView;
                textQuality.setText(textSecProfile.getText().toString());
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Expects JSON with an "rtt" string. "ms" is tested before "s" because "ms" also contains 's'.
     * Examples: "150ms" gives 150 and SLOW, and "2s" gives 2000 and BAD. A missing key gives an
     * empty string, 0 and NICE. "1.5s" throws in Long.valueOf, is caught, and leaves everything
     * unchanged.
     */
    public void setRttInfo(String rttInfo) {
        try {
            if (mRootComponentsView == null) {
                return ;
            }
            TextView rttView = mRootComponentsView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_showrtt);
            JSONObject object = new JSONObject(rttInfo);
            String rttStr = object.optString("rtt");
            long rttMs = 0;
            if (rttStr.contains("ms")) {
               rttMs = Long.valueOf(rttStr.replace("ms", ""));
            } else if (rttStr.contains("s")) {
                rttMs = 1000L * Long.valueOf(rttStr.replace("s", ""));
            }
            RTT currentRtt = getRtt(rttMs);
            // The views change only when the tier changes: after "120ms", a reading of "180ms"
            // returns here and the text still shows "120ms".
            if (currentRtt != mRtt) {
                mRtt = currentRtt;
            } else {
                //与上次一样，不处理
                return ;
            }
            Log.i(TAG,"====="+"rttMS"+"====="+ mRtt);
            // A layout without the RTT view gives null here, and the exception is caught inside
            // changeNetRttTextStyle.
            changeNetRttTextStyle(rttView, rttStr);

            // The float button shows the RTT text only when the config enables it; its background
            // image is updated either way.
            if (mStartConfig != null && mStartConfig.isEnableFloatButtonRTTMs()) {
                 changeNetRttTextStyle(mFloatButton, rttStr);
            }

            changeFloatBtnNetRTTStyle(mRtt);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the text and text colour to the current tier's colour. From API 23, one tint list
     * covers all compound drawables; below that, only the top drawable, index 1, is tinted.
     */
    private void changeNetRttTextStyle(TextView tv,String rttStr) {
        try {
            tv.setText(rttStr);
            int color = getRttColor(mRtt);
            tv.setTextColor(color);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ColorStateList csl = ColorStateList.valueOf(color);
                tv.setCompoundDrawableTintList(csl);
            } else {
                Drawable drawable = tv.getCompoundDrawables()[1];
                DrawableCompat.setTintList(drawable, ColorStateList.valueOf(color));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the float button background to the image for the given tier.
     */
    private void changeFloatBtnNetRTTStyle( RTT rtt) {
        if (mFloatButton != null) {
            int res = getRttImgRes(rtt);
            mFloatButton.setBackgroundResource(res);
        }
    }

    protected enum RTT{
        NICE,SLOW,BAD
    }

    /**
     * Below 100 ms is NICE, 100 to 200 ms inclusive is SLOW, and anything above is BAD; for
     * example 200 is SLOW and 201 is BAD.
     */
    protected RTT getRtt(long currentRtt) {
        RTT rtt;
        if (currentRtt < 100) {
            rtt = RTT.NICE;
        } else if (currentRtt >= 100  && currentRtt <= 200 ) {
            rtt = RTT.SLOW;
        }   else {
            rtt = RTT.BAD;
        }
        return rtt;
    }

    @ColorInt
    protected int getRttColor(RTT rtt) {
        int color = Color.TRANSPARENT;
        if (mRTTColorsArrays != null  && mRTTColorsArrays.length > 0) {
            if (RTT.BAD == rtt) {
                color = Color.parseColor(mRTTColorsArrays[2]);
            } else if (RTT.SLOW == rtt) {
                color = Color.parseColor(mRTTColorsArrays[1]);
            } else {
                color = Color.parseColor(mRTTColorsArrays[0]);
            }
        } else {
            color = Color.parseColor(RTT_COLOR_DEFAULT[0]);
        }
        return color;
    }

    @DrawableRes
    protected  int getRttImgRes(RTT rtt) {
        int res = 0;
        if (mRTTFloatBtnResImgArrays != null  && mRTTFloatBtnResImgArrays.length > 0) {
            if (RTT.BAD == rtt) {
                res = mRTTFloatBtnResImgArrays[2];
            } else if (RTT.SLOW == rtt) {
                res = mRTTFloatBtnResImgArrays[1];
            } else {
                res = mRTTFloatBtnResImgArrays[0];
            }
        } else {
            res = RTT_FLOAT_BTN_RES_IMG_DEFAULT[0];
        }
        return res;
    }

    /**
     * Forwards the view to the FloatUIConfig listener, if any; errors thrown by that listener are
     * caught and logged.
     */
    public  void upLayerClickedEvent(View view) {
        try {
            if (mStartConfig != null && mStartConfig.getFloatUIConfig() != null && mStartConfig.getFloatUIConfig().floatUIEventListener != null) {
                mStartConfig.getFloatUIConfig().floatUIEventListener.clickedView(view);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public View getFloatButton() {
        return mFloatButton;
    }

    /**
     * Reports mExpand, which in this class only initBehavior resets.
     */
    public boolean isFloatMenuOpen() {
        return mExpand.get();
    }


    /**
     * Read only by setFloatBtnDefaultState, so it must be set before that call to take effect.
     */
    public void setMasterUserAllowTphdShareBtn(boolean b) {
        mIsOpenTphdFloatBtnDefault = b;
    }

    /**
     * Callback that receives a shown flag; setShownListener stores it in mListener.
     */
    public interface IShownListener {
        public void onShown(boolean shown);
    }
}
