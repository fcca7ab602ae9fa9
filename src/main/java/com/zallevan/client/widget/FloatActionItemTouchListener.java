package com.zallevan.client.widget;

import android.view.MotionEvent;
import android.view.View;

import com.sq.sdk.zennorio.ui.MoveTouchListener;

/**
 * Drags the floating button around its parent. A move past the touch slop is a drag and is
 * consumed, and the button shows again for its 3 s when it ends; a plain tap goes on to the click
 * listener.
 */
class FloatActionItemTouchListener extends MoveTouchListener {
    final ControlLayout control;
    final boolean draggable;

    FloatActionItemTouchListener(ControlLayout control, boolean draggable, ControlLayout target) {
        super(false, target);
        this.control = control;
        this.draggable = draggable;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return draggable && super.onTouch(view, event);
    }

    @Override
    protected void reLayout(View v) {
        control.showControl();
    }
}
