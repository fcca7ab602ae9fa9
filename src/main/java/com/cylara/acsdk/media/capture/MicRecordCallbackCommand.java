/*
 * Stores the parameter as the recorder's frameListener; a null clears it, and a value that is not
 * an EventListener throws ClassCastException.
 */
package com.cylara.acsdk.media.capture;

import com.cylara.acsdk.media.ParamHandler;

import zennorio.sdk.core.player.EventListener;

/**
 * "setRecordCallback": the listener that gets every recorded microphone chunk.
 */
class MicRecordCallbackCommand implements ParamHandler {
    final MicrophoneRecorder owner;

    MicRecordCallbackCommand(MicrophoneRecorder recorder) {
        owner = recorder;
    }

    @Override
    public void onParam(Object object) {
        owner.frameListener = (EventListener) object;
    }
}
