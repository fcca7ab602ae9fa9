package com.cylara.acsdk.media.capture;

import com.cylara.acsdk.media.ParamHandler;

/**
 * "reqIframe": asks the encoder for a sync frame (message 105).
 */
class ReqIframeCommand implements ParamHandler {
    final CameraRecorder owner;

    ReqIframeCommand(CameraRecorder recorder) {
        owner = recorder;
    }

    @Override
    public void onParam(Object object) {
        owner.sendEmptyMessage(105);
    }
}
