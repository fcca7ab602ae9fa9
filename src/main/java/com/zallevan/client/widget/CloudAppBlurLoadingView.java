/*
 * Shows a loading screen over a blurred screenshot. setScreenThumb blurs the thumbnail when the
 * platform allows it and keeps the bitmap it shows for getBlurBackgroundBitmap. When loading
 * starts, a spinning image and its text appear at once if no thumbnail is shown, and otherwise
 * only after showLoadingDelay milliseconds. onFinishLoading stops the spin, hides both views and
 * removes any delayed start that has not run yet. The three child views are looked up in
 * findViews, so setScreenThumb checks for a null thumbnail view.
 */
package com.zallevan.client.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevan.client.utils.Utils;
import com.sq.sdk.zennorio.R;

public class CloudAppBlurLoadingView extends BaseStartLoadingView {
    private ImageView screenThumbView;
    private ImageView loadingImageView;
    private TextView loadingTextView;
    private Bitmap blurBitmap; // 模糊图片背景
    private ObjectAnimator loadingAnimator; // loading动画

    /**
     * Read only when onStartLoading posts the runnable, so changing it does not move a start that
     * is already queued.
     */
    private long showLoadingDelay = 2000;//delay show loading ui ,millis

    /**
     * Kept in a field so onFinishLoading can remove this same instance from loadingImageView's
     * queue.
     */
    private Runnable showLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            startRotationAnimation();
        }
    };


    public CloudAppBlurLoadingView(Context context) {
        super(context);
    }

    public CloudAppBlurLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CloudAppBlurLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.blur_view_loading;
    }


    @Override
    protected void notifyEndLoading() {
    }

    @Override
    protected void notifyStopLoading() {
    }

    /**
     * The cancel is needed because the rotation repeats forever. Removing the runnable stops a
     * delayed start that is still pending from showing the spinner again after loading has ended.
     */
    @Override
    public void onFinishLoading(){
        super.onFinishLoading();
        if (loadingAnimator != null){
            loadingAnimator.cancel();
        }
        loadingImageView.setVisibility(INVISIBLE);
        loadingTextView.setVisibility(INVISIBLE);
        loadingImageView.removeCallbacks(showLoadingRunnable);
    }

    /**
     * With no thumbnail drawable the spinner starts at once. With one, only the blurred image
     * shows for the delay, 2000 ms by default, and then the runnable starts the spinner.
     */
    public void onStartLoading(){
        if (screenThumbView.getDrawable() == null) {
            startRotationAnimation();
        }else {
            loadingImageView.postDelayed(showLoadingRunnable, showLoadingDelay);
        }
    }

    @Override
    protected void notifyLoadingProgress(float progress, int time) {

    }

    @Override
    protected void notifyStartLoading() {
        onStartLoading();
    }

    /**
     * An empty or null path only logs and keeps the current image. decodeFile returns null for a
     * file it cannot decode, and that null is passed on unchanged.
     */
    public void setScreenThumb(String screenThumbPath) {
        if (TextUtils.isEmpty(screenThumbPath)) {
            Log.d("CloudAppBlurLoadingView", " setScreenThumb screenThumbPath is null");
            return;
        }
        setScreenThumb(BitmapFactory.decodeFile(screenThumbPath));
    }

    /**
     * Blurring is skipped on old platform versions, and its result can also be null. In both cases
     * the original bitmap is shown instead. blurBitmap always holds exactly the bitmap that was
     * set on the view.
     */
    public void setScreenThumb(Bitmap screenThumb) {
        if (screenThumbView == null) {
            Log.e("CloudAppBlurLoadingView", "The mScreenThumb has not init return");
            return;
        }
        Bitmap screenGaussianBlurThumb = null;
        // Android 4.2 起才做高斯模糊
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            screenGaussianBlurThumb = Utils.blurBitmap(getContext(), screenThumb, 24); // 模糊处理也有可能失败
        }

        if (screenGaussianBlurThumb != null) {
            screenThumbView.setImageBitmap(screenGaussianBlurThumb);
            blurBitmap = screenGaussianBlurThumb;
        } else {
            screenThumbView.setImageBitmap(screenThumb);
            blurBitmap = screenThumb;
        }
    }

    /**
     * Null until setScreenThumb has stored a bitmap.
     */
    @Override
    public Bitmap getBlurBackgroundBitmap() {
        return blurBitmap;
    }

    /**
     * 延迟时间显示loding disp ,millis 默认2000ms
     * @param showLoadingDelay
     */
    public void setShowLoadingDelay(long showLoadingDelay) {
        this.showLoadingDelay = showLoadingDelay;
    }

    public long getShowLoadingDelay() {
        return showLoadingDelay;
    }

    /**
     * Turns the image from 0 to 360 degrees every 1000 ms and restarts without end. Each call
     * replaces the field, so onFinishLoading cancels the latest animator.
     */
    final void startRotationAnimation() {
        loadingImageView.setVisibility(VISIBLE);
        loadingTextView.setVisibility(VISIBLE);
        loadingAnimator = ObjectAnimator.ofFloat(loadingImageView, "rotation", 0f, 360f);
        loadingAnimator.setDuration(1000);
        loadingAnimator.setRepeatMode(ValueAnimator.RESTART);
        loadingAnimator.setRepeatCount(ValueAnimator.INFINITE);
        loadingAnimator.start();
    }

    @Override
    protected void findViews(View itemView) {
        Context context = itemView.getContext();
        bindViews(context, itemView);
    }

    /**
     * The layout must contain all three IDs, because startRotationAnimation and onFinishLoading
     * use the two loading views without null checks.
     */
    protected void bindViews(Context context, View itemView) {
        screenThumbView = itemView.findViewById(R.id.screen_thumb);
        loadingImageView = itemView.findViewById(R.id.loading_image);
        loadingTextView = itemView.findViewById(R.id.loading_text);
    }
}
