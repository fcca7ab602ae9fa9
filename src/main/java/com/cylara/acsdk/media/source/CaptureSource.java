package com.cylara.acsdk.media.source;

import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.BaseMediaComponent;

/**
 * Tail of a capture chain: sends what the recorders and encoders produce to the cloud phone,
 * encoded samples as a stream and raw frames as frames, each on its own track. True means the
 * engine took it.
 */
public class CaptureSource extends BaseMediaComponent {
    public CaptureSource() {
        this("CaptureSource");
    }

    protected CaptureSource(String tag) {
        super(tag, 0, null);
    }

    @Override
    public boolean process(Object data) {
        if (data instanceof StreamSample) {
            StreamSample sample = (StreamSample) data;
            return PlayerFeature.getInstance().sendStream(sample.trackId, sample) > 0;
        }
        FrameSample frame = (FrameSample) data;
        return PlayerFeature.getInstance().submitFrame(frame.trackId, frame) > 0;
    }
}
