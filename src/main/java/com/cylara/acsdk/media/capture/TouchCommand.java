package com.cylara.acsdk.media.capture;

import android.os.Message;

import com.cylara.acsdk.media.ParamHandler;

/**
 * "onTouch": a TouchEvent for the camera (tap focus, pinch zoom), handled on the recorder's thread
 * (message 108).
 */
class TouchCommand implements ParamHandler {
    final CameraRecorder owner;

    TouchCommand(CameraRecorder recorder) {
        owner = recorder;
    }

    @Override
    public void onParam(Object object) {
        owner.sendMessage(Message.obtain(null, 108, object));
    }
}
