package com.zallevan.client.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * When the fade-out ends the overlay is gone and the floating menu may show.
 */
class StopAnimationListener extends AnimatorListenerAdapter {
    final BaseStartLoadingView view;

    StopAnimationListener(BaseStartLoadingView view) {
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.notifyEndLoading();
        view.setVisibility(View.GONE);
        view.showFloatMenu();
    }
}
