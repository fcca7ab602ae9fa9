package com.cylara.acsdk.media.render;

import com.cylara.acsdk.media.ParamHandler;

import zennorio.sdk.core.player.ZegoStreamListener;

/**
 * "setUICallback": the callback that sees every touch on the bound view.
 */
class UICallbackListener implements ParamHandler {
    final ViewInput owner;

    UICallbackListener(ViewInput input) {
        owner = input;
    }

    @Override
    public void onParam(Object object) {
        owner.touchListener = (ZegoStreamListener) object;
    }
}
