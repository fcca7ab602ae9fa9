/*
 * Stores the object it is given in a static field of PublishSession, so all publish filters share
 * one callback.
 */
package com.cylara.acsdk.media.rtmp;

import com.cylara.acsdk.media.ParamHandler;

/**
 * "setCallback": the callback of the shared publish session.
 */
class CallbackSetter implements ParamHandler {
    final RtmpPublishFilter owner;

    CallbackSetter(RtmpPublishFilter filter) {
        owner = filter;
    }

    @Override
    public void onParam(Object object) {
        // A null object clears the callback, and any object that is not a PublishCallback throws
        // ClassCastException.
        RtmpPublishFilter.PublishSession.callback = (RtmpPublishFilter.PublishCallback) object;
    }
}
