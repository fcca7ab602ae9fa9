/*
 * Dismiss callback whose only effect is one log line each time the dialog is dismissed.
 */
package com.zallevan.client.player;

import android.content.DialogInterface;

import com.cylara.utils.Log2;

class DismissListener implements DialogInterface.OnDismissListener {

    DismissListener(PlayDialog owner) {
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        Log2.info("AcsPlayDialog", "dialog dismissed");
    }
}
