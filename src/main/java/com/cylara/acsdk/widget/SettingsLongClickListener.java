package com.cylara.acsdk.widget;

import android.view.View;

/**
 * A long click on the detail text opens the settings panel.
 */
class SettingsLongClickListener implements View.OnLongClickListener {
    final PlayerFragment owner;

    SettingsLongClickListener(PlayerFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onLongClick(View v) {
        if (owner.settingsFragment == null)
            return false;
        owner.getFragmentManager().beginTransaction().show(owner.settingsFragment).commit();
        return true;
    }
}
