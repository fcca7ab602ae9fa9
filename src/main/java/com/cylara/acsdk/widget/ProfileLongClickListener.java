package com.cylara.acsdk.widget;

import android.view.View;

/**
 * A long click on the profile text shows the producer descriptor.
 */
class ProfileLongClickListener implements View.OnLongClickListener {
    final PlayerFragment owner;

    ProfileLongClickListener(PlayerFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onLongClick(View v) {
        owner.connectProducer();
        return true;
    }
}
