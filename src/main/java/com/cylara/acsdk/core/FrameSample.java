/*
 * Reusable holder for one media frame: audio fields, video size and plane layout, a payload buffer
 * or SurfaceTexture, and an AcsPerf timing record. copyFrom shares the source's data and
 * surfaceTexture objects but copies its timing values into this sample's own perf. fillData
 * instead copies payload bytes into the buffer already held.
 */
package com.cylara.acsdk.core;

import android.graphics.SurfaceTexture;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class FrameSample {
    public int trackId = 0;
    public int type = 0;
    public int sampleRate = 0;
    public int samples = 0;
    public int channels = 0;
    public int height = 0;
    public int width = 0;
    public int planeHeight = 0;
    public int planeWidth = 0;
    public int planeSize = 0;
    public ByteBuffer data = null;
    public SurfaceTexture surfaceTexture = null;
    public AcsStatistic.AcsPerf perf = new AcsStatistic.AcsPerf();
    public void reset() {
        trackId = 0;
        type = 0;
        sampleRate = 0;
        samples = 0;
        channels = 0;
        height = 0;
        width = 0;
        planeHeight = 0;
        planeWidth = 0;
        planeSize = 0;
        data = null;
        surfaceTexture = null;
        perf.reset();
    }

    public void copyFrom(FrameSample src) {
        this.type = src.type;
        this.trackId = src.trackId;
        this.channels   = src.channels;
        this.samples = src.samples;
        this.sampleRate = src.sampleRate;
        this.width = src.width;
        this.height = src.height;
        this.planeWidth = src.planeWidth;
        this.planeHeight = src.planeHeight;
        this.planeSize = src.planeSize;
        this.data = src.data;
        this.surfaceTexture = src.surfaceTexture;
        this.perf.copyFrom(src.perf);
    }

    /**
     * data must already exist with capacity of at least src.remaining(), or limit throws. src's
     * position is marked and restored, so the caller's buffer is left as found: src at position 10
     * with limit 110 leaves data holding 100 bytes, with position 0 and limit 100.
     */
    public void fillData(ByteBuffer src) {
        ((Buffer) this.data).clear().limit(src.remaining());
        ((Buffer) src).mark();
        ((Buffer) this.data.put(src)).flip();
        ((Buffer) src).reset();
    }

    @Override
    public String toString() {
        // data must be non-null here; the prefix is a for track 1, v for track 2 and ? otherwise.
        if (this.trackId == 1) {
            return "a," + this.perf.index + "," + this.perf.ticks[0] + "," + this.samples + "," + this.data.remaining();
        } else if (this.trackId == 2) {
            return "v," + this.perf.index + "," + this.perf.ticks[0] + "," + this.width + "," + this.height + "," + this.data.remaining();
        }
        return "?," + this.perf.index + "," + this.perf.ticks[0] + "," + this.data.remaining();
    }

    public native void nativeTexAdaptColorFormat(int colorFormat);

    public static native void nativeClassInit();

    public static final int HDRLEN = 72;
}
