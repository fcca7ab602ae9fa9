/*
 * Keeps a target frame rate clamped to at least 1, bounds three below and one above it, and the
 * frame interval in whole milliseconds: 30 fps gives 27, 31 and 33 ms.
 */
package com.cylara.acsdk.media;

import android.os.SystemClock;

public final class FrameRateLimiter {
    private long frameRate;
    private long lowerBound;
    private long upperBound;
    private long lastTime;
    private long frameIntervalMs;

    public void setFrameRate(int fps) {
        frameRate = fps < 1 ? 1 : fps;
        lowerBound = frameRate - 3;
        upperBound = frameRate + 1;
        frameIntervalMs = 1000 / frameRate;
        lastTime = SystemClock.elapsedRealtime();
    }
}
