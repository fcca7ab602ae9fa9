package com.zallevan.client.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * A member fades back in and takes taps again.
 */
class ChildFadeInListener extends AnimatorListenerAdapter {
    final View child;

    ChildFadeInListener(AuthLayout layout, View child) {
        this.child = child;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        child.setEnabled(true);
    }
}
