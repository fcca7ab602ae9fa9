/*
 * Counts frames entering and leaving a stage and measures their arrival, keeping running totals
 * since the last reset() alongside window counters. onFrame() logs the window counters and clears
 * them once more than reportInterval has passed. onFrame() and onSample() track frame count, bytes
 * and freezes, measured both on the local clock and on the pts sequence. onFrameIn(), onFrameOut()
 * and report() only move the in and out counters that pendingFrames() subtracts. All fields are
 * plain and unsynchronized.
 */
package com.cylara.acsdk.media;

import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.utils.Log2;

public final class FrameStats {
    // a gap between frames at least this long counts as a freeze
    private final int freezeThreshold;
    public long inCount;
    public long outCount;
    /**
     * lastTime and lastPts hold the previous frame's values; zero or below means unseeded, and the
     * next onFrame() seeds them so that frame's own gap is zero.
     */
    private long lastTime;
    private long lastPts;
    private long totalFrames;
    private long totalBytes;
    private long totalTimeFreezes;
    private long totalPtsFreezes;
    private long windowStart;
    private long windowFrames;
    private long windowBytes;
    private long windowTimeFreezes;
    private long windowPtsFreezes;
    public boolean logEnabled = true;
    public int reportInterval = 30000;
    private final String tag;

    public FrameStats(String tag, int trackIndex) {
        this.tag = tag;
        freezeThreshold = trackIndex == 1 ? 200 : 500;
    }

    public void report(String func) {
        // Counts the same as onFrameOut(), so calling both for one frame advances outCount twice.
        outCount++;
        // The mask keeps only the low ten bits, so this logs each time outCount reaches a multiple
        // of 1024.
        if (logEnabled && (outCount & 1023) == 0) {
            Log2.debugf(tag, "frmCount=(%d,%d,%d) %s", inCount, outCount, pendingFrames(), func);
        }
    }

    public void onFrameIn() {
        inCount++;
    }

    public void onFrameOut() {
        outCount++;
    }

    public void reset() {
        lastTime = lastPts = totalFrames = totalBytes = totalTimeFreezes = totalPtsFreezes = windowStart = windowFrames
                = windowBytes = windowTimeFreezes = windowPtsFreezes = inCount = outCount = 0;
    }

    public void onSample(StreamSample sample) {
        // The byte count is the data buffer's remaining(), so this must run before the buffer's
        // position is advanced.
        onFrame(sample.perf.ticks[2], sample.data.remaining());
    }

    public void onFrame(long pts, long dataLen) {
        long t = Clock.nowMs();
        if (lastTime <= 0) {
            lastTime = t;
        }
        if (lastPts <= 0) {
            lastPts = pts;
        }
        if (windowStart <= 0) {
            windowStart = t;
        }
        totalFrames++;
        totalBytes += dataLen;
        windowFrames++;
        windowBytes += dataLen;
        // With a threshold of 500, frames at t=1000 and t=1600 leave a gap of 600 and count one
        // time freeze; a gap of 499 does not.
        if (t - lastTime >= freezeThreshold) {
            totalTimeFreezes++;
            windowTimeFreezes++;
        }
        if (pts - lastPts >= freezeThreshold) {
            totalPtsFreezes++;
            windowPtsFreezes++;
        }
        lastTime = t;
        lastPts = pts;
        long elapsed = t - windowStart;
        // log rate and freeze counts once per reporting window
        if (elapsed > reportInterval) {
            // Frames 900 and bytes 3,812,500 over elapsed 30,500 give frameRate 900*1000/30500 =
            // 29 and bitRate 30,500,000/30,500 = 1000 bits per clock unit; the frame that closes
            // the window is counted in it.
            long frameRate = windowFrames * 1000 / elapsed;
            long bitRate = (windowBytes << 3) / elapsed;
            if (logEnabled) {
                if (inCount > 0 && outCount > 0) {
                    Log2.debugf(tag, "frmRate=%d,brKbps=%d,freeze=(%d,%d),(%d,%d),frmCount=(%d,%d,%d)", frameRate, bitRate, totalTimeFreezes, windowTimeFreezes, totalPtsFreezes, windowPtsFreezes, inCount, outCount, pendingFrames());
                } else {
                    Log2.debugf(tag, "frmRate=%d,brKbps=%d,freeze=(%d,%d),(%d,%d)", frameRate, bitRate, totalTimeFreezes, windowTimeFreezes, totalPtsFreezes, windowPtsFreezes);
                }
            }
            // Only the window counters restart; the totals keep growing until reset().
            windowStart = t;
            windowBytes = windowFrames = 0;
            windowPtsFreezes = windowTimeFreezes = 0;
        }
    }

    /**
     * Goes negative when outs are counted without matching ins, such as report() calls for frames
     * that never went through onFrameIn().
     */
    public long pendingFrames() {
        return inCount - outCount;
    }
}
