package com.cylara.acsdk.media.codec;

import com.cylara.acsdk.media.ParamHandler;

import zennorio.sdk.core.player.PlayerListener;

/**
 * "setPlayCallback": the listener told when rendering starts and stops.
 */
class ParamComparator implements ParamHandler {
    final CodecPlayer owner;

    ParamComparator(CodecPlayer player) {
        owner = player;
    }

    @Override
    public void onParam(Object object) {
        owner.renderListener = (PlayerListener) object;
    }
}
