package com.cylara.acsdk.widget;

import android.view.View;

/**
 * A long click on the network title shows the consumer descriptor.
 */
class TitleLongClickListener implements View.OnLongClickListener {
    final PlayerFragment owner;

    TitleLongClickListener(PlayerFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onLongClick(View v) {
        owner.connectConsumer();
        return true;
    }
}
