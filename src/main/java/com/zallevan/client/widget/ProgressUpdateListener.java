package com.zallevan.client.widget;

import android.animation.ValueAnimator;

/**
 * Hands the progress (0..100) to the view. In a fast launch it holds at 30 % until the stream
 * plays; mPaused makes that happen once.
 */
class ProgressUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final BaseStartLoadingView view;

    ProgressUpdateListener(BaseStartLoadingView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float progress = (float) ((Integer) animation.getAnimatedValue()) / view.mDelayMillis * 100;
        view.notifyLoadingProgress(progress, view.mDelayMillis);
        if (view.isFastLaunch() && progress >= 30 && !view.mPlayerIsStreaming.get() && !view.mPaused.get()) {
            view.mProgressAnimator.pause();
            view.mPaused.set(true);
        }
    }
}
