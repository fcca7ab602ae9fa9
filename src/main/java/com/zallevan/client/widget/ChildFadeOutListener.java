package com.zallevan.client.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * A faded member takes no taps until it fades back in.
 */
class ChildFadeOutListener extends AnimatorListenerAdapter {
    final View child;

    ChildFadeOutListener(AuthLayout layout, View child) {
        this.child = child;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        child.setEnabled(false);
    }
}
