/*
 * Forwards a tap on the profile button to the control layout, which then shows its profile menu.
 */
package com.zallevan.client.widget;

import android.view.View;

class ProfileOpenListener implements View.OnClickListener {
    final HorizontalControlLayout layout;

    ProfileOpenListener(HorizontalControlLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onClick(View view) {
        layout.showProfileMenu();
    }
}
