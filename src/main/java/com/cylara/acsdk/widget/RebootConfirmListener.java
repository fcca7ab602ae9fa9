package com.cylara.acsdk.widget;

import android.content.DialogInterface;

import ixdevia.ixdevia.control.extend.ExtendHandler;

/**
 * Reboots the cloud phone once "reboot_or_not" is confirmed.
 */
class RebootConfirmListener implements DialogInterface.OnClickListener {
    final PlayerFragment owner;

    RebootConfirmListener(PlayerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ExtendHandler.sendReboot();
    }
}
