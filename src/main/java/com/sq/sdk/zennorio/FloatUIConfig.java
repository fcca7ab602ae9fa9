package com.sq.sdk.zennorio;

import android.view.View;
import android.widget.PopupWindow;

/**
 * The host's float-menu customisation; a 0 or null field keeps the SDK's default.
 */
public class FloatUIConfig {

    public enum FloatStyle {
        PHONE,
        GAME
    }

    public interface FloatUIEventListener {
        void showPopupWindow(PopupWindow popupWindow, View anchor);

        void clickedView(View view);
    }

    public FloatStyle floatStyle;
    public int floatMenuLayoutResId;
    public int floatMenuLayoutBackgroundResId;
    public int floatMenuGravity;
    public int floatIconResId;
    /** x and y of the float button */
    public float[] floatIconLocation;
    /** colours of the RTT readout: good, slow, bad */
    public String[] menuNetRTTColors;
    /** float button images: good, slow, bad */
    public int[] floatBtnNetRTTImgResId;
    public int deviceListMainLayoutResId;
    public int deviceListLayoutBackgroundResId;
    public int deviceListItemLayoutResId;
    public int qualityListLayoutResId;
    public ICloudSdkApi.QualityLevel qualityLevelCfg;
    /** true: the host shows the second-level popups itself through floatUIEventListener */
    public boolean customizeSecPopupWinLocation;
    public FloatUIEventListener floatUIEventListener;
}
