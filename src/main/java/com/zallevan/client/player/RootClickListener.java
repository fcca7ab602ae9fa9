package com.zallevan.client.player;

import android.view.View;

class RootClickListener implements View.OnClickListener {
    final PlayDialog owner;

    RootClickListener(PlayDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // A tap on the dialog itself closes it only when it can be cancelled.
        if (owner.cancelable) {
            owner.dismiss();
        }
    }
}
