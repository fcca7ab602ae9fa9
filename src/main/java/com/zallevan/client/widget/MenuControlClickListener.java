package com.zallevan.client.widget;

import android.view.View;

import com.cylara.utils.Log2;

/**
 * A negative x sends message 0 to autoHideHandler; any other position toggles the menu.
 */
class MenuControlClickListener implements View.OnClickListener {

    final ControlLayout menu;

    MenuControlClickListener(ControlLayout menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(View view) {


        float mLeft = menu.getX();
        Log2.info("mMenuControl", "LEFT === " + mLeft);
        if (mLeft < 0) {
            menu.autoHideHandler.sendEmptyMessage(0);
        } else {
            menu.toggleMenu();
        }
    }
}
