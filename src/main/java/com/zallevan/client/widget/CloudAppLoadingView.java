/*
 * A FrameLayout overlay shown while a cloud app starts: it inflates a layout holding a GIF
 * animation, a progress bar and progress text. Each start makes the view visible, plays the GIF
 * and runs a ValueAnimator from 0 to delayMillis. finishLoading fades the view to transparent, and
 * when that fade ends it posts CLOUD_APP_MSG_SHOW_FLOAT_MENU to the Handler given through
 * setHandler, so setHandler must be called before the fade ends. In fast-launch mode, the default,
 * the fade waits for finishLoading. Otherwise startLoading fades the view straight after showing
 * it.
 */
package com.zallevan.client.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylara.utils.Log2;
import com.sq.sdk.zennorio.R;
import com.zallevan.client.api.CloudAppConst;

import java.util.concurrent.atomic.AtomicBoolean;

public class CloudAppLoadingView extends FrameLayout {
    /**
     * Used both as the progress animator's end value and, minus 200, as its duration: 1000 counts
     * 0 to 1000 over 800 ms. Values below 200 give a negative duration, which
     * ValueAnimator.setDuration rejects with an exception.
     */
    int delayMillis = 1000;
    GifView mLoadingThumb;
    ValueAnimator mProgressAnimator;
    ProgressBar mLoadingProgress;
    TextView mLoadingProgressText;
    private GifView mLoadingAnimation;
    private LinearLayout mLoadingProgressTextContainer;
    private Handler mHandler;
    private int mStopDuration = 300;
    private boolean mFastLaunch = true;
    /**
     * Set to true by onFinishLoading; mPaused is cleared by onFinishLoading and onError.
     */
    volatile AtomicBoolean mPlayerIsStreaming = new AtomicBoolean(false);
    volatile AtomicBoolean mPaused = new AtomicBoolean(false);

    private static final String TAG = "AcsLoadingView";

    public CloudAppLoadingView(Context context) {
        this(context, null);
    }

    public CloudAppLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CloudAppLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void delayStopAnimation() {
        stopLoadingAnimation();
    }

    /**
     * Marks streaming before the fade starts. In fast-launch mode it resumes the progress
     * animator; resume has no effect on an animator that is not paused.
     */
    public void onFinishLoading(){
        mPlayerIsStreaming.set(true);
        mPaused.set(false);
        if (isFastLaunch()
                && mProgressAnimator != null) {
            Log2.info(TAG, "==========resume=========");
            mProgressAnimator.resume();
        }
    }

    public void onFinishAnimationEnd(){
        showFloatMenu();
    }

    public void finishLoading() {
        Log2.info(TAG, "==========finishLoading=========");
        onFinishLoading();
        // The fade runs after the flags are updated, and its end callback leads to showFloatMenu,
        // so the float-menu message always follows finishLoading by mStopDuration.
        delayStopAnimation();
    }

    final void showFloatMenu() {
        // Without a handler the message is only logged and the float menu is never requested.
        if (mHandler != null) {
            Message message = mHandler.obtainMessage(CloudAppConst.CLOUD_APP_MSG_SHOW_FLOAT_MENU);
            message.sendToTarget();
        } else {
            Log2.info(TAG, " ===== showFloatMenu mHandler is null ==== ");
        }
    }

    private void startProgressAnimation() {
        // Each start builds a new animator and replaces the field, so onDetached can cancel only
        // the latest one.
        mProgressAnimator = ValueAnimator.ofInt(0, delayMillis);
        mProgressAnimator.setDuration(delayMillis - 200);
        mProgressAnimator.addUpdateListener(new LoadingProgressUpdateListener(this));
        mProgressAnimator.start();
    }

    private void stopLoadingAnimation() {
        if (mLoadingAnimation != null) {
            mLoadingAnimation.pause();
        }
        // Fades alpha from 1 to 0 over mStopDuration, 300 ms by default. The view stays VISIBLE
        // but transparent until onStartLoading restores alpha.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha", 1, 0)
                .setDuration(mStopDuration);
        animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        onFinishAnimationEnd();
                    }
                });
        animator.start();
    }

    /**
     * initViews runs from the constructor, so subclass overrides of these hooks execute before
     * subclass field initializers.
     */
    protected void findViews(View itemView) {
        mLoadingAnimation = itemView.findViewById(R.id.loading_animation);
        mLoadingProgressTextContainer = itemView.findViewById(R.id.loading_progress_text_container);
        mLoadingProgress = itemView.findViewById(R.id.loading_progress);
        mLoadingThumb = itemView.findViewById(R.id.loading_thumb);
        mLoadingProgressText = itemView.findViewById(R.id.loading_progress_text);
    }

    protected int getLayoutResId() {
        return R.layout.view_loading;
    }

    protected void initViews(Context context) {
        setBackgroundResource(R.drawable.loading_background);

        View.inflate(context, getLayoutResId(), this);
        findViews(this);
    }

    public boolean isFastLaunch() {
        return mFastLaunch;
    }

    public void onDetached() {
        if (mProgressAnimator != null) {
            mProgressAnimator.cancel();
        }
    }

    public void onError(String errorMsg) {
        // Hides at once without the fade, so no float-menu message is sent on error.
        setVisibility(GONE);
        mPaused.set(false);
    }

    public void onStartLoading(){
        setVisibility(VISIBLE);
        // Resets alpha because an earlier fade left it at 0.
        setAlpha(1f);
        if (mLoadingAnimation != null) {
            mLoadingAnimation.play();
        }
        startProgressAnimation();
    }

    public void setFastLaunch(boolean fastLaunch) {
        mFastLaunch = fastLaunch;
    }

    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    /**
     * 设置开始动画时长
     * @param duration
     */
    public void setStartDuration(int duration){
        delayMillis = duration;
    }

    /**
     * 设置结束动画时长
     * @param duration
     */
    public void setStopDuration(int duration){
        // Read when the fade animator is built, so it applies to the next stopLoadingAnimation
        // call.
        mStopDuration = duration;
    }

    public void startLoading() {
        onStartLoading();
        // Without fast launch the fade starts immediately and the float-menu message follows after
        // mStopDuration, without waiting for finishLoading.
        if (!isFastLaunch()) {
            delayStopAnimation();
        }
    }
}
