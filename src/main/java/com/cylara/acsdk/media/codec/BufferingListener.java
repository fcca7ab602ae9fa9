package com.cylara.acsdk.media.codec;

import com.cylara.acsdk.media.ParamHandler;

/**
 * "buffering": the stream stalled, so the decoder restarts and waits for a new key frame.
 */
class BufferingListener implements ParamHandler {
    final CodecPlayer owner;

    BufferingListener(CodecPlayer player) {
        owner = player;
    }

    @Override
    public void onParam(Object object) {
        owner.requestReset();
    }
}
