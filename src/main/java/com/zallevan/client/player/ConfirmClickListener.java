/*
 * Confirm-view click: passes the owner's dialog to its confirm listener when one is set, then
 * dismisses the owner in either case.
 */
package com.zallevan.client.player;

import android.view.View;

class ConfirmClickListener implements View.OnClickListener {
    final PlayDialog owner;

    ConfirmClickListener(PlayDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        if (owner.confirmListener != null) {
            owner.confirmListener.onClick(owner.dialog);
        }
        owner.dismiss();
    }
}
