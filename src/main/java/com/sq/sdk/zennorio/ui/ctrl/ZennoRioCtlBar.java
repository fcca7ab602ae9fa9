package com.sq.sdk.zennorio.ui.ctrl;

import android.content.Context;
import android.util.AttributeSet;

import com.sq.sdk.zennorio.R;
import com.sq.sdk.zennorio.StartConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone-style float menu: the float button opens and closes the menu of
 * sq_layout_cloudplay_ctr_menu (or the host's floatMenuLayoutResId).
 */
public class ZennoRioCtlBar extends AbsControlPanel {

    public ZennoRioCtlBar(Context context) {
        super(context);
    }

    public ZennoRioCtlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZennoRioCtlBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getCustomViewLayoutId() {
        return R.layout.sq_layout_cloudplay_ctr_menu;
    }

    @Override
    public void setBaseConfig(StartConfig config, boolean isFirstFrameSuccess) {
        super.setBaseConfig(config, isFirstFrameSuccess);
        // Once streaming, the menu's buttons take the states saved for this phone.
        if (isFirstFrameSuccess && mStartConfig != null) {
            setFloatBtnDefaultState();
        }
    }

    @Override
    protected void showMenuItem() {
        mRootComponentsView.setVisibility(VISIBLE);
        mExpand.set(true);
        // No auto-hide of the float button while the menu is open.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        notifyShown(true);
    }

    @Override
    protected void hideMenuItem() {
        mRootComponentsView.setVisibility(GONE);
        mExpand.set(false);
        hideButton();
        notifyShown(false);
    }

    private void notifyShown(boolean shown) {
        if (mListener != null) {
            mListener.onShown(shown);
        }
        // The screen hears of the float button's click after the menu has changed.
        if (mOnClickMenuListener != null) {
            mOnClickMenuListener.onClick(mFloatButton);
        }
    }

    @Override
    protected List<String> getDevicePhoneList() {
        if (mStartConfig == null || mStartConfig.getDeviceNameList() == null) {
            return new ArrayList<>();
        }
        return mStartConfig.getDeviceNameList();
    }
}
