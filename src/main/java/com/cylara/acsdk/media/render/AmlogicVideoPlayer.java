/*
 * Feeds stream samples to the Amlogic decoder: open resets the frame statistics and starts the
 * decoder, process counts each sample and returns the injection result, and quit stops the
 * decoder.
 */
package com.cylara.acsdk.media.render;

import android.os.Bundle;

import com.cylara.acsdk.codec.Amlogic;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.BaseMediaComponent;
import com.cylara.acsdk.media.FrameStats;

public final class AmlogicVideoPlayer extends BaseMediaComponent {
    /**
     * Initialized after the superclass constructor returns, so it sees the tag and type that
     * constructor left.
     */
    private final FrameStats frameStats = new FrameStats(tag, type);

    public AmlogicVideoPlayer() {
        super("AmlogicVideoPlayer", 2, null);
    }

    @Override
    public void open(Bundle bundle) {
        super.open(bundle);
        frameStats.reset();
        Amlogic.start();
    }

    @Override
    public void quit() {
        Amlogic.stop();
    }

    @Override
    public boolean process(Object object) {
        StreamSample sample = (StreamSample) object;
        frameStats.onSample(sample);
        return Amlogic.injectStream(sample);
    }
}
