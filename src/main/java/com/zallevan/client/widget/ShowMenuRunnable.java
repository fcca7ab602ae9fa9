package com.zallevan.client.widget;

import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Runs once the menu panel is laid out: shows it and fades it in.
 */
class ShowMenuRunnable implements Runnable {
    final HorizontalControlLayout layout;

    ShowMenuRunnable(HorizontalControlLayout layout) {
        this.layout = layout;
    }

    @Override
    public void run() {
        layout.menuContainer.setVisibility(View.VISIBLE);
        ObjectAnimator.ofFloat(layout.menuContainer, "alpha", 0.2f, 1f).setDuration(500).start();
    }
}
