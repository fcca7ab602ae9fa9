/*
 * Dialog button listener that ends the app by calling exitApp(0) on the activity it was built
 * with, whichever dialog fires it.
 */
package com.zallevan.client.player;

import android.app.AlertDialog;

class DialogClickListener implements PlayDialog.OnButtonClickListener {
    final AcsPlayerActivity activity;

    DialogClickListener(AcsPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(AlertDialog alertDialog) {
        activity.exitApp(0);
    }
}
