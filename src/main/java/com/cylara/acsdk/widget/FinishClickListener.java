package com.cylara.acsdk.widget;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Closes the player screen once a terminate or warning dialog is confirmed.
 */
class FinishClickListener implements DialogInterface.OnClickListener {
    final PlayerFragment owner;

    FinishClickListener(PlayerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Activity activity = owner.getActivity();
        if (activity != null)
            activity.finish();
    }
}
