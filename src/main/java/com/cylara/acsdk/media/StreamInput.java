package com.cylara.acsdk.media;

import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.acsdk.core.FrameSample;

/**
 * Tail of a decoding chain: hands the decoded frames of its track back to the engine.
 */
public final class StreamInput extends BaseMediaComponent {
    public StreamInput(int type) {
        super("StreamInput", type, null);
    }

    @Override
    public boolean process(Object data) {
        return PlayerFeature.getInstance().submitFrame(type, (FrameSample) data) > 0;
    }
}
