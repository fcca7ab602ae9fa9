package com.cylara.acsdk.media.codec;

import com.cylara.acsdk.media.ParamHandler;

import zennorio.sdk.core.player.PlayerListener;

/**
 * "setPlayCallback": the listener told when rendering starts and stops.
 */
class PlayCallbackSetter implements ParamHandler {
    final CodecPlayer owner;

    PlayCallbackSetter(CodecPlayer player) {
        owner = player;
    }

    @Override
    public void onParam(Object object) {
        owner.renderListener = (PlayerListener) object;
    }
}
