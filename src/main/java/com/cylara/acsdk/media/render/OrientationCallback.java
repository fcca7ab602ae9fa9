/*
 * Applies a changeOrientation Point to ViewInput: its y becomes the packed orientation, and a
 * bound view's current size is re-applied through updateSize; other parameter types are ignored.
 */
package com.cylara.acsdk.media.render;

import android.graphics.Point;

import com.cylara.acsdk.media.ParamHandler;

class OrientationCallback implements ParamHandler {
    final ViewInput owner;

    OrientationCallback(ViewInput owner) {
        this.owner = owner;
    }

    @Override
    public void onParam(Object param) {
        if (param instanceof Point) {
            Point p = (Point) param;
            // y holds the orientation in its low byte and the size mode in the next byte.
            owner.orientation = p.y;
            if (owner.view != null) {
                owner.updateSize(owner.view.getWidth(), owner.view.getHeight());
            }
        }
    }
}
