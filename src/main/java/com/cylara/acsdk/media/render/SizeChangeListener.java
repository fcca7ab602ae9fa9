/*
 * Applies a Point parameter to a GlPlayer: x always becomes the frame orientation, while y, the
 * packed orientation, is applied only when it is positive and has changed.
 */
package com.cylara.acsdk.media.render;

import android.graphics.Point;

import com.cylara.acsdk.media.CameraCodecUtils;
import com.cylara.acsdk.media.ParamHandler;
import com.cylara.utils.Logger;

class SizeChangeListener implements ParamHandler {
    final GlPlayer owner;

    SizeChangeListener(GlPlayer player) {
        owner = player;
    }

    @Override
    public void onParam(Object object) {
        if (object instanceof Point) {
            final Point point = (Point) object;
            owner.frameOrientation = point.x;
            // On a real change drawable is cleared, the surface is refreshed if one exists and the
            // texture rotation is recomputed; a y of 0 or a repeat leaves them untouched.
            if (point.y > 0 && owner.orientation != point.y) {
                owner.orientation = point.y;
                owner.drawable = false;
                Logger.info(owner.tag, CameraCodecUtils.describeOrientations(owner.frameOrientation, owner.getRotation(), owner.getFrameRotation()) + ", mDrawable = " + owner.drawable);
                if (owner.surface != null) {
                    owner.refreshSurface();
                }
                owner.updateTexRotation();
            }
        }
    }
}
