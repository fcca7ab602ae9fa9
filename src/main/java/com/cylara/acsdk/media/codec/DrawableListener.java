package com.cylara.acsdk.media.codec;

import com.cylara.acsdk.media.MessageListener;
import com.cylara.utils.Logger;

class DrawableListener implements MessageListener {
    final CodecPlayer owner;

    DrawableListener(CodecPlayer player) {
        owner = player;
    }

    @Override
    public void onMessage(Object object) {
        // Requires a Boolean; null or any other type throws here.
        owner.drawableReady = (boolean) object;
        Logger.info(owner.tag, "setDrawable = " + owner.drawableReady);
    }
}
