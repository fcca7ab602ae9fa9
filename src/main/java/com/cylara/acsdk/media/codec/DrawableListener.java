/*
 * Handles the setDrawable parameter by storing the boolean in the player's drawableReady flag, one
 * of the three conditions isVideo checks.
 */
package com.cylara.acsdk.media.codec;

import com.cylara.acsdk.media.ParamHandler;
import com.cylara.utils.Logger;

class DrawableListener implements ParamHandler {
    final CodecPlayer owner;

    DrawableListener(CodecPlayer player) {
        owner = player;
    }

    @Override
    public void onParam(Object object) {
        owner.drawableReady = (boolean) object;
        Logger.info(owner.tag, "setDrawable = " + owner.drawableReady);
    }
}
