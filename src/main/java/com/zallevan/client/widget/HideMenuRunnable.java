package com.zallevan.client.widget;

import android.view.View;

/**
 * Takes the folded menu panel out of the layout, so only the button is left.
 */
class HideMenuRunnable implements Runnable {
    final HorizontalControlLayout layout;

    HideMenuRunnable(HorizontalControlLayout layout) {
        this.layout = layout;
    }

    @Override
    public void run() {
        layout.menuContainer.setVisibility(View.GONE);
    }
}
