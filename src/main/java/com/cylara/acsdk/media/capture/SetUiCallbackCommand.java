package com.cylara.acsdk.media.capture;

import com.cylara.acsdk.media.ParamHandler;

import zennorio.sdk.core.player.ZegoStreamListener;

/**
 * "setUICallback": the callback that gets the keys and touches of the camera view.
 */
class SetUiCallbackCommand implements ParamHandler {
    final CameraViewInput owner;

    SetUiCallbackCommand(CameraViewInput input) {
        owner = input;
    }

    @Override
    public void onParam(Object object) {
        owner.touchListener = (ZegoStreamListener) object;
    }
}
