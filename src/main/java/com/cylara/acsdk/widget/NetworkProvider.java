package com.cylara.acsdk.widget;

/**
 * Shows or hides the fragment's progress bar layout.
 */
class NetworkProvider implements PlayerFragment.OnProgressBarListener {
    final PlayerFragment owner;

    NetworkProvider(PlayerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onProgressBarVisible(int visible) {
        owner.progressBarLayout.setVisibility(visible);
    }
}
