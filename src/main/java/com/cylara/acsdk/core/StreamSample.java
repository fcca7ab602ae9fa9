/*
 * Holds one media sample from a stream (its track, subtype, end-of-stream flag, payload buffer and
 * a perf record) so that one object can be reused for many samples.
 */
package com.cylara.acsdk.core;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class StreamSample {

    public int type;
    public int id;
    public int trackId;// 1 for audio, 2 for video
    public int subtype;//key frame, config frame etc
    public boolean eos;
    public ByteBuffer data;
    public AcsStatistic.AcsPerf perf;//perf ticks used

    public boolean isConfigFrame() {
        return subtype == 3;
    }

    public boolean isKeyFrame() {
        return subtype == 1;
    }

    public static final int HDRLEN = 55;

    public static native void nativeClassInit();

    /**
     * perf is allocated once here and then reused by reset.
     */
    public StreamSample() {
        this.id = this.subtype = 0;
        this.eos = false;
        this.data = null;
        this.perf = new AcsStatistic.AcsPerf();
    }

    /**
     * Clears only subtype, eos, data and the perf contents; id, type and trackId keep their old
     * values until the caller sets them.
     */
    public void reset() {
        this.subtype = 0;
        this.eos = false;
        this.data = null;
        this.perf.reset();
    }

    /**
     * Copies the remaining bytes of data into out from its start, then flips out for reading; mark
     * and reset put data's position back. Fails if data is null or out lacks room.
     */
    public ByteBuffer copyDataInto(ByteBuffer out) {
        ((Buffer) out).clear();
        ((Buffer) this.data).mark();
        ByteBuffer bb = out.put(this.data);
        ((Buffer) bb).flip();
        ((Buffer) this.data).reset();
        return out;
    }

    @Override
    public String toString() {
        // The track letter has no comma after it, so audio id 5 begins "a5,"; data must be
        // non-null.
        return new StringBuilder()
                .append(this.trackId == 1 ? "a":this.trackId == 2?"v":"?")
                .append(this.id).append(",")
                .append(this.perf.index).append(",")
                .append(this.subtype).append(",")
                .append(this.perf.ticks[0]).append(",")
                .append(this.data.remaining())
                .toString();
    }
}
