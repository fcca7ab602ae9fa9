/*
 * Plays compressed audio through Amlogic by putting a 7-byte ADTS header in front of each sample
 * and then injecting the wrapped sample. The header is built from the stream's sample-rate index
 * and channel count. open reads MediaInfo from the saved state and starts Amlogic, process wraps
 * samples in one reused direct buffer, and quit stops Amlogic.
 */
package com.cylara.acsdk.media.render;

import android.os.Bundle;

import com.cylara.acsdk.codec.Amlogic;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.BaseMediaComponent;
import com.cylara.acsdk.media.MediaHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class AmlogicAudioPlayer extends BaseMediaComponent {
    private int sampleRate;
    private int channels;
    private ByteBuffer outBuffer;
    /**
     * Reused header storage; its length of 7 is added to every payload size.
     */
    private final byte[] adtsHeader = new byte[7];

    public AmlogicAudioPlayer() {
        super("AmlogicAudioPlayer", 1, null);
    }

    @Override
    public void open(Bundle bundle) {
        super.open(bundle);
        MediaInfo mediaInfo = new MediaInfo().fromBundle(type, savedState);
        // Stores the index that MediaHelper returns, not the rate in Hz; the header fill takes
        // this index.
        sampleRate = MediaHelper.indexOfSampleRate(mediaInfo.sampleRate);
        channels = mediaInfo.channels;
        Amlogic.start();
    }

    @Override
    public void quit() {
        Amlogic.stop();
    }

    @Override
    public boolean process(Object object) {
        final  StreamSample sample = (StreamSample) object;
        // Config frames are reported as handled without being injected.
        if (sample.isConfigFrame()) {
            return true;
        }

        // Header plus payload, e.g. a 300-byte payload gives a 307-byte chunk.
        final int chunkSize = sample.data.remaining() + adtsHeader.length;
        MediaHelper.fillAdtsHeader(adtsHeader, 1, sampleRate, channels, chunkSize);

        // Grows only when too small, to at least 1024 bytes, so later chunks of the same or
        // smaller size reuse the buffer.
        if (outBuffer == null || outBuffer.capacity() < chunkSize) {
            outBuffer = ByteBuffer.allocateDirect(Math.max(1024, chunkSize));
        }
        final ByteBuffer inBuffer = sample.data;
        ((Buffer) outBuffer).clear();
        ((Buffer) outBuffer.put(adtsHeader).put(inBuffer)).flip();
        try {
            // The sample points at the wrapped buffer only for the inject call; finally puts the
            // original buffer reference back even if injectStream throws.
            sample.data = outBuffer;
            return Amlogic.injectStream(sample);
        } finally {
            sample.data = inBuffer;
        }
    }
}
