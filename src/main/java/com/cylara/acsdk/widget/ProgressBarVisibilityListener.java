package com.cylara.acsdk.widget;

/**
 * Shows or hides the fragment's progress bar layout.
 */
class ProgressBarVisibilityListener implements PlayerFragment.OnProgressBarListener {
    final PlayerFragment owner;

    ProgressBarVisibilityListener(PlayerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onProgressBarVisible(int visible) {
        owner.progressBarLayout.setVisibility(visible);
    }
}
