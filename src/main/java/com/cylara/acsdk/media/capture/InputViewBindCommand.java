package com.cylara.acsdk.media.capture;

import android.view.View;

import com.cylara.acsdk.media.ParamHandler;

/**
 * "bindCameraView": the camera view whose keys and touches are forwarded; null unbinds.
 */
class InputViewBindCommand implements ParamHandler {
    final CameraViewInput owner;

    InputViewBindCommand(CameraViewInput input) {
        owner = input;
    }

    @Override
    public void onParam(Object object) {
        owner.setView((View) object);
    }
}
