/*
 * Reacts to Point parameters for a CodecPlayer, where y carries the new orientation and x decides,
 * together with activity auto-rotation, whether drawable is set. On an accepted change it stores
 * the player's rotation in savedState, reorders the saved width and height to match, and requests
 * a codec reset.
 */
package com.cylara.acsdk.media.codec;

import android.graphics.Point;

import com.cylara.acsdk.media.CameraCodecUtils;
import com.cylara.acsdk.media.ParamHandler;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.Log2;

class OrientationListener implements ParamHandler {

    /**
     * 所属的解码器播放对象
     */
    final CodecPlayer owner;

    /**
     * 构造函数
     *
     * @param codecPlayer 解码器的player类对象
     */
    OrientationListener(CodecPlayer codecPlayer) {
        owner = codecPlayer;
    }

    /**
     * 回调方法，收到 Point 时更新方向和宽高
     *
     * @param obj 参数
     */
    @Override
    public void onParam(Object obj) {
        if (obj instanceof Point) {
            Point point = (Point) obj;
            int x = point.x;
            int y = point.y;
            // The Point is ignored unless y is positive, differs from the current orientation and
            // savedState exists, so repeating the same orientation does nothing.
            if (y > 0 && owner.orientation != y && owner.savedState != null) {
                owner.orientation = y;
                // drawable is true only when x is positive and the activity does not auto-rotate.
                owner.drawable = x > 0 && !PlayerFragment.activityAutoRotate();
                int rotation = owner.getRotation();
                Log2.info(owner.tag, CameraCodecUtils.describeOrientations(x, rotation, owner.getFrameRotation()) + ", mDrawable = " + owner.drawable);
                owner.savedState.putInt("orientation", rotation);
                int width = owner.savedState.getInt("width");
                int height = owner.savedState.getInt("height");
                // Rotation 2 makes width the longer side and 1 the shorter. A saved 720 by 1280
                // becomes 1280 by 720 under 2 and stays 720 by 1280 under 1, and other values
                // leave both unchanged.
                if (rotation == 2) {
                    owner.savedState.putInt("width", Math.max(width, height));
                    owner.savedState.putInt("height", Math.min(width, height));
                } else if (rotation == 1) {
                    owner.savedState.putInt("width", Math.min(width, height));
                    owner.savedState.putInt("height", Math.max(width, height));
                }
                // A reset is requested on every accepted change, even when the sizes stayed the
                // same.
                owner.requestReset();
            }
        }
    }
}
