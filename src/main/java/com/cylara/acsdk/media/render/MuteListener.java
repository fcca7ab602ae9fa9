package com.cylara.acsdk.media.render;

import com.cylara.acsdk.media.ParamHandler;

/**
 * "setMute": muted frames are dropped instead of played.
 */
class MuteListener implements ParamHandler {
    final AudioTrackPlayer owner;

    MuteListener(AudioTrackPlayer player) {
        owner = player;
    }

    @Override
    public void onParam(Object object) {
        owner.muted = (Boolean) object;
    }
}
