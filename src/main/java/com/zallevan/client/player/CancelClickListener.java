/*
 * Cancel-view click: passes the owner's dialog to its cancel listener when one is set, then
 * dismisses the owner in either case.
 */
package com.zallevan.client.player;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final PlayDialog owner;

    CancelClickListener(PlayDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        if (owner.cancelListener != null) {
            owner.cancelListener.onClick(owner.dialog);
        }
        owner.dismiss();
    }
}
