package com.zallevan.client.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Drags the floating control up and down. A move past the touch slop is a drag and is consumed,
 * and the auto-hide starts again when it ends; a plain tap goes on to the click listener.
 */
class RootTouchListener implements View.OnTouchListener {
    final HorizontalControlLayout layout;
    final boolean draggable;
    private float downY;
    private float startY;
    private boolean dragging;

    RootTouchListener(HorizontalControlLayout layout, boolean draggable) {
        this.layout = layout;
        this.draggable = draggable;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!draggable) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getRawY();
                startY = layout.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getRawY() - downY;
                if (dragging || Math.abs(dy) > ViewConfiguration.get(layout.getContext()).getScaledTouchSlop()) {
                    dragging = true;
                    layout.setY(startY + dy);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    layout.restartAutoHide();
                }
                break;
        }
        return dragging;
    }
}
