package com.cylara.acsdk.media.codec;

import android.view.View;

import com.cylara.acsdk.media.ParamHandler;

/**
 * "bindVideoView": the view the decoder renders to; null unbinds.
 */
class VideoViewBinder implements ParamHandler {
    final CodecPlayer owner;

    VideoViewBinder(CodecPlayer player) {
        owner = player;
    }

    @Override
    public void onParam(Object object) {
        owner.bindView((View) object);
    }
}
