package com.zallevan.client.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Drags the floating button around its parent. A move past the touch slop is a drag and is
 * consumed, and the button shows again for its 3 s when it ends; a plain tap goes on to the click
 * listener.
 */
class FloatActionItemTouchListener implements View.OnTouchListener {
    final ControlLayout control;
    final boolean draggable;
    final ControlLayout target;
    private float downX, downY, startX, startY;
    private boolean dragging;

    FloatActionItemTouchListener(ControlLayout control, boolean draggable, ControlLayout target) {
        this.control = control;
        this.draggable = draggable;
        this.target = target;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!draggable) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startX = target.getX();
                startY = target.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                if (dragging || Math.hypot(dx, dy) > ViewConfiguration.get(target.getContext()).getScaledTouchSlop()) {
                    dragging = true;
                    target.setX(startX + dx);
                    target.setY(startY + dy);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    control.showControl();
                }
                break;
        }
        return dragging;
    }
}
