package com.cylara.acsdk.media;

import android.view.MotionEvent;
import android.view.View;

/**
 * A touch on a view, carried to a filter's handler thread. It holds its own copy of the event,
 * which the handler recycles.
 */
public final class TouchEvent {
    public final View view;
    public final MotionEvent motionEvent;

    public TouchEvent(View view, MotionEvent event) {
        this.view = view;
        this.motionEvent = MotionEvent.obtain(event);
    }

    public void recycle() {
        motionEvent.recycle();
    }
}
