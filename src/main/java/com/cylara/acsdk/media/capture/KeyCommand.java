package com.cylara.acsdk.media.capture;

import android.os.Message;

import com.cylara.acsdk.media.ParamHandler;

/**
 * "onKey": a KeyEvent for the camera (zoom keys), handled on the recorder's thread (message 107).
 */
class KeyCommand implements ParamHandler {
    final CameraRecorder owner;

    KeyCommand(CameraRecorder recorder) {
        owner = recorder;
    }

    @Override
    public void onParam(Object object) {
        owner.sendMessage(Message.obtain(null, 107, object));
    }
}
