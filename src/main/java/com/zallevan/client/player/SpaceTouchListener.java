package com.zallevan.client.player;

import android.view.MotionEvent;
import android.view.View;

/**
 * A tap on the free space folds the open floating menu; the touch itself goes on to the player.
 */
class SpaceTouchListener implements View.OnTouchListener {
    final AcsPlayerActivity activity;

    SpaceTouchListener(AcsPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && !activity.menuControlLayout.isMenuHidden()) {
            activity.menuControlLayout.triggerRootClick();
        }
        return false;
    }
}
