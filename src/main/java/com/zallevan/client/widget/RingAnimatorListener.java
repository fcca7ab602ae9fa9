package com.zallevan.client.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * At each repeat the ring keeps its end state and moves to the next colour. After the finishing
 * pass the normal 1332 ms cycle starts; otherwise the ring turns one step further.
 */
class RingAnimatorListener extends AnimatorListenerAdapter {
    final CircularProgressDrawable drawable;
    final CircularProgressDrawable.RingState ring;

    RingAnimatorListener(CircularProgressDrawable drawable, CircularProgressDrawable.RingState ring) {
        this.drawable = drawable;
        this.ring = ring;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        drawable.applyTrimAnimation(1.0F, ring, true);
        ring.storeStartValues();
        ring.advanceColor();
        if (drawable.finishing) {
            drawable.finishing = false;
            animation.cancel();
            animation.setDuration(1332L);
            animation.start();
            ring.setShowArrow(false);
        } else {
            drawable.rotationOffset = drawable.rotationOffset + 1.0F;
        }
    }
}
