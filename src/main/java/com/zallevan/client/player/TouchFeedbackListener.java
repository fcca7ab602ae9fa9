package com.zallevan.client.player;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dims the target while a finger is down. The touch is consumed only when asked to, so a click
 * listener on the touched view still fires otherwise.
 */
public class TouchFeedbackListener implements View.OnTouchListener {
    final boolean consume;
    final View target;

    public TouchFeedbackListener(boolean consume, View target) {
        this.consume = consume;
        this.target = target;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            target.setAlpha(0.6f);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            target.setAlpha(1f);
        }
        return consume;
    }
}
