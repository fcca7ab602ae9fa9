/*
 * Feeds the animator's current float value to the ring drawable on every frame, handing the same
 * progress first to the finishing trim step and then to the regular trim step before asking for a
 * redraw.
 */
package com.zallevan.client.widget;

import android.animation.ValueAnimator;

/**
 * Each frame recolours the ring, moves its trims and redraws.
 */
class RingUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final CircularProgressDrawable drawable;
    final CircularProgressDrawable.RingState ring;

    RingUpdateListener(CircularProgressDrawable drawable, CircularProgressDrawable.RingState ring) {
        this.drawable = drawable;
        this.ring = ring;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animator must produce Float values, since this cast fails for any other type.
        float progress = (float) animation.getAnimatedValue();
        drawable.applyFinishingTrim(progress, ring);
        drawable.applyTrimAnimation(progress, ring, false);
        drawable.invalidateSelf();
    }
}
