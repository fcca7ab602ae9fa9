package com.cylara.acsdk.media.capture;

import com.cylara.acsdk.media.ParamHandler;

import zennorio.sdk.core.player.EventListener;

/**
 * "setRecordCallback": the listener told when the camera opens and closes.
 */
class SetRecordCallbackCommand implements ParamHandler {
    final CameraRecorder owner;

    SetRecordCallbackCommand(CameraRecorder recorder) {
        owner = recorder;
    }

    @Override
    public void onParam(Object object) {
        owner.cameraListener = (EventListener) object;
    }
}
