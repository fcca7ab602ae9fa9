package com.cylara.acsdk.widget;

import android.view.View;

/**
 * A long click on the detail text opens the settings panel.
 */
class ParamComparator implements View.OnLongClickListener {
    final PlayerFragment owner;

    ParamComparator(PlayerFragment owner) {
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
