/*
 * Manages one full-window loading overlay on an Activity's decor view and provides a helper that
 * switches a window to immersive fullscreen. A single static field holds the overlay and is shared
 * by the show, remove and is-showing calls, so at most one overlay is tracked at a time. Showing
 * inflates a fresh layout, may paint a blurred background from the loading config or a saved
 * screenshot, and adds the layout on top of the window. Removing detaches it and clears the field.
 */
package com.sq.sdk.zennorio.widget.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zallevan.client.widget.BaseStartLoadingView;
import com.sq.sdk.zennorio.LaunchHelper;
import com.sq.sdk.zennorio.LoadingUIConfig;
import com.sq.sdk.zennorio.Log;
import com.sq.sdk.zennorio.R;
import com.sq.sdk.zennorio.StartConfig;
import com.sq.sdk.zennorio.ui.help.UIHelper;

public class ViewHelper {

    private static final String TAG = "DecorViewHelper";

    /**
     * Non-null from a show call until a remove call detaches the view; while set, it keeps the
     * inflated view and its Activity context alive.
     */
    private static View mViewTransDeviceLoading;

    public static boolean isShowingTransDeviceLoading() {
        return mViewTransDeviceLoading!=null;
    }

    public static void showTransferDeviceLoadingView(Activity context, StartConfig startConfig) {
        Log.i(TAG," showTransferDeviceLoadingView begin ");
        LoadingUIConfig loadingUIConfig = startConfig.getLoadingUIConfig();

        ViewGroup decorView = (ViewGroup) context.getWindow().getDecorView();
        // Drops an overlay left by an earlier call, so repeated calls on the same window don't
        // stack overlays.
        if(mViewTransDeviceLoading!=null){
            decorView.removeView(mViewTransDeviceLoading);
        }

        mViewTransDeviceLoading = context.getLayoutInflater().inflate(R.layout.sq_layout_cloudplay_switch_device_loading, null);

        // With no custom loading view, the layout is shown unchanged with its default icon and
        // text.
        if(loadingUIConfig==null || loadingUIConfig.startLoadingView ==null){
            //不使用自定义的loading 什么都不干
        }
        else {
            //TODO check是否要在子线程中运行
            Log.i(TAG," use customize loadingUiConfig blur background bitmap ");
            Bitmap backgroundBitmap = loadingUIConfig.startLoadingView.getBlurBackgroundBitmap();

            // 存在截屏时优先使用截屏模糊后的图片作为背景
            String modifiedPath = LaunchHelper.getScreenshotPicturePath(startConfig.getUserPhoneId());
            // The screenshot replaces the config's bitmap only if the file exists, decodes to a
            // bitmap and the API level is 17 or higher; it is blurred with radius 24, and the
            // plain screenshot is used if blurring returns null.
            if(LaunchHelper.isExistScreenshotPicture(modifiedPath)){
                android.util.Log.i(TAG,"update loading blur background by screenshot path ");
                Bitmap bitmapFile = UIHelper.getBitmapFromFilePath(modifiedPath);
                if(bitmapFile!=null &&Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Bitmap bitmapBlur = BaseStartLoadingView.blurBP(context,bitmapFile, 24.f);
                    backgroundBitmap = bitmapBlur==null ? bitmapFile : bitmapBlur;
                }
            }

            // When any background bitmap is available, the default icon and text are hidden so
            // that only the image shows.
            if(backgroundBitmap!=null){
                ViewGroup backgroundLayout = mViewTransDeviceLoading.findViewById(R.id.sq_cloudplay_change_device_loading_background);
                if(backgroundLayout!=null)
                    backgroundLayout.setBackground(UIHelper.getDrawable(context,backgroundBitmap));
                mViewTransDeviceLoading.findViewById(R.id.sq_cloudplay_change_device_loading_icon).setVisibility(View.GONE);
                mViewTransDeviceLoading.findViewById(R.id.sq_cloudplay_change_device_loading_text).setVisibility(View.GONE);
            }
        }
        // Added as the last child, so it draws above the existing content and fills the whole
        // window.
        decorView.addView(mViewTransDeviceLoading,new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Log.i(TAG, "attachViewToFloat");
    }

    public static void removeTransferDeviceLoadingView(){
        // If the overlay was never attached, nothing happens and the field stays set, so the
        // is-showing check still returns true.
        if(mViewTransDeviceLoading!=null&&mViewTransDeviceLoading.getParent()!=null){
            mViewTransDeviceLoading.setVisibility(View.GONE);
            ViewGroup pViewParent = (ViewGroup) mViewTransDeviceLoading.getParent();
            if(pViewParent!=null) {
                pViewParent.removeView(mViewTransDeviceLoading);
                Log.i(TAG, "removeView");
            }
            mViewTransDeviceLoading = null;
        }
    }

    public static void hideNavigation(Window window) {
        if (window == null) {
            return;
        }
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decorView = window.getDecorView();
        // This return comes after the fullscreen flag has already been set.
        if (decorView == null) {
            return;
        }
        // With sticky immersive mode, a swipe shows the bars only briefly. The layout flags lay
        // content out as though the bars were absent.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Hide navigation bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        // Hide status bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);

        // Clearing this flag lets the window take input focus.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }
}
