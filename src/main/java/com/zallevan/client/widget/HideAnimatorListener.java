package com.zallevan.client.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.sq.sdk.zennorio.R;

/**
 * Puts the menu icon back on the button while it is faded out.
 */
class HideAnimatorListener extends AnimatorListenerAdapter {
    final HorizontalControlLayout layout;

    HideAnimatorListener(HorizontalControlLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        layout.menuButton.setImageResource(R.drawable.float_menu_control);
    }
}
