package com.zallevan.client.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.zallevan.client.api.CloudAppConst;
import com.zallevan.client.utils.Utils;
import com.sq.sdk.zennorio.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Loading overlay that shows itself, runs a progress animator and fades out. Subclasses supply the
 * layout and react to the notify callbacks.
 */
public abstract class BaseStartLoadingView extends FrameLayout {
    protected Handler mHandler;
    private String TAG = "BaseStartLoadingView";
    int mDelayMillis = 1000;
    private int mStopDuration = 300;
    private boolean mIsLoading;
    private boolean mFastLaunch = true;
    ValueAnimator mProgressAnimator;

    volatile AtomicBoolean mPlayerIsStreaming = new AtomicBoolean(false);
    volatile AtomicBoolean mPaused = new AtomicBoolean(false);

    public BaseStartLoadingView(Context context) {
        this(context, null);
    }

    public BaseStartLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseStartLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // initView calls the abstract getLayoutResId and findViews from the constructor, before
        // subclass field initialisers have run.
        initView(context);
    }

    /**
     * Returns null below API 17, so callers must handle a missing bitmap.
     */
    public static Bitmap blurBP(Context context, Bitmap bitmap, float radius) {
        if (Build.VERSION.SDK_INT >= 17) {
            return Utils.blurBitmap(context, bitmap, radius);
        }
        return null;
    }

    public BaseStartLoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    protected abstract void findViews(View view);

    public Bitmap getBlurBackgroundBitmap() {
        return null;
    }

    protected int getBackgroundResource() {
        return R.drawable.loading_background;
    }

    protected abstract int getLayoutResId();

    /**
     * Stops at once; no delay is applied here.
     */
    private void delayStopAnimation() {
        stopLoadingAnimation();
    }

    private void initView(Context context) {
        TAG = getClass().getSimpleName();
        setBackgroundResource(getBackgroundResource());
        findViews(View.inflate(context, getLayoutResId(), this));
    }

    public boolean isFastLaunch() {
        return mFastLaunch;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    final void showFloatMenu() {
        if (mHandler != null) {
            mHandler.obtainMessage(CloudAppConst.CLOUD_APP_MSG_SHOW_FLOAT_MENU).sendToTarget();
        }
    }

    protected abstract void notifyEndLoading();

    protected abstract void notifyLoadingProgress(float time, int delay);

    protected abstract void notifyStartLoading();

    protected abstract void notifyStopLoading();

    public void onDetached() {
        mIsLoading = false;
        if (mProgressAnimator != null) {
            mProgressAnimator.cancel();
        }
    }

    /**
     * Hides at once, without the fade-out.
     */
    public void onError(String msg) {
        mIsLoading = false;
        setVisibility(View.GONE);
        mPaused.set(false);
    }

    public void onFinishLoading() {
        mPlayerIsStreaming.set(true);
        mPaused.set(false);
        if (isFastLaunch()) {
            if(mProgressAnimator!=null){
                mProgressAnimator.resume();
            }
        }
    }

    public void setFastLaunch(boolean fastLaunch) {
        mFastLaunch = fastLaunch;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setStartDuration(int duration) {
        mDelayMillis = duration;
    }

    public void setStopDuration(int duration) {
        mStopDuration = duration;
    }


    private void onStartLoading() {
        setVisibility(View.VISIBLE);
        setAlpha(1f);
        notifyStartLoading();
        startProgressAnimation();
    }

    private void startProgressAnimation() {
        // Counts from 0 to mDelayMillis in 200 ms less than that, e.g. 1000 gives 0..1000 in 800
        // ms. A start duration below 200 makes the duration negative, which ValueAnimator rejects.
        mProgressAnimator = ValueAnimator.ofInt(0, mDelayMillis);
        mProgressAnimator.setDuration(mDelayMillis - 200);
        mProgressAnimator.addUpdateListener(new ProgressUpdateListener(this));
        mProgressAnimator.start();
    }

    private void stopLoadingAnimation() {
        notifyStopLoading();
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha", 1, 0).setDuration(mStopDuration);
        animator.addListener(new StopAnimationListener(this));
        animator.start();
    }

    public void startLoading() {
        mIsLoading = true;
        onStartLoading();
        // Without fast launch the fade-out starts right after showing. With it, the overlay stays
        // until finishLoading.
        if (!isFastLaunch()) {
            delayStopAnimation();
        }
    }

    public void finishLoading() {
        mIsLoading = false;
        onFinishLoading();
        // onFinishLoading runs first, so streaming is marked before the fade-out begins.
        delayStopAnimation();
    }
}
