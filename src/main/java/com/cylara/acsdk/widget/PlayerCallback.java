/*
 * Relays player events to the owning RtmpPlayerLayout: errors and disconnects become empty handler
 * messages 100 and 101, and every stream sample is passed to decodeSample on the player's callback
 * thread.
 */
package com.cylara.acsdk.widget;

import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.rtmp.RtmpPlayer;

class PlayerCallback extends RtmpPlayer {
    final RtmpPlayerLayout owner;

    PlayerCallback(RtmpPlayerLayout owner) {
        this.owner = owner;
    }

    @Override
    public void onError(String message) {
        owner.handler.sendEmptyMessage(100);
    }

    @Override
    public void disconnect() {
        owner.handler.sendEmptyMessage(101);
    }

    @Override
    public void onSample(StreamSample s) {
        // Message 102 is posted before decoding for each sample with trackId 2 and subtype 1 while
        // owner.rendering is false, so it can repeat until the layout sets that flag.
        if (!owner.rendering && s.trackId == 2 && s.subtype == 1) {
            owner.handler.sendEmptyMessage(102);
        }
        owner.decodeSample(s.trackId, s);
    }
}
