package com.cylara.acsdk.media.capture;

import android.os.Message;

import com.cylara.acsdk.media.ParamHandler;

/**
 * "bindCameraView": the preview view, set on the recorder's thread (message 104).
 */
class BindCameraViewCommand implements ParamHandler {
    final CameraRecorder owner;

    BindCameraViewCommand(CameraRecorder recorder) {
        owner = recorder;
    }

    @Override
    public void onParam(Object object) {
        owner.sendMessage(Message.obtain(null, 104, object));
    }
}
