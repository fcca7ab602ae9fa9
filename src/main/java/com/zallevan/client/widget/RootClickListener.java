package com.zallevan.client.widget;

import android.view.View;

/**
 * A tucked-away button (negative x) is only brought back; otherwise the tap opens or folds the
 * menu.
 */
class RootClickListener implements View.OnClickListener {
    final HorizontalControlLayout layout;

    RootClickListener(HorizontalControlLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onClick(View view) {
        if (layout.getX() < 0) {
            layout.restartAutoHide();
        } else if (layout.menuHidden.get()) {
            layout.showMenu();
        } else {
            layout.hideMenu();
        }
    }
}
