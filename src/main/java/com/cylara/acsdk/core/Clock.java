package com.cylara.acsdk.core;

import android.os.SystemClock;

/**
 * The SDK clock: now() is wall-clock milliseconds, the base of every perf tick and sample time.
 * An instance holds one offset and converts times from another base into this one and back.
 */
public final class Clock {
    private volatile long offset;

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long nowMs() {
        return now();
    }

    public static long uptimeNow() {
        return SystemClock.uptimeMillis();
    }

    /**
     * The time base of codec timestamps.
     */
    public static long millis() {
        return SystemClock.elapsedRealtime();
    }

    public static long elapsedMillis() {
        return millis();
    }

    /**
     * A clock whose toTicks turns millis() values into now() values.
     */
    public static Clock create() {
        Clock clock = new Clock();
        clock.setOffset(now() - millis());
        return clock;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long applyOffset(long time) {
        return time + offset;
    }

    public long toTicks(long ms) {
        return applyOffset(ms);
    }

    public long toTimestamp(long ticks) {
        return applyOffset(ticks);
    }

    public long toUptime(long time) {
        return applyOffset(time);
    }

    public long fromUptime(long uptime) {
        return uptime - offset;
    }

    /**
     * Hands the server-synchronized time to the native engine.
     */
    public static native void nativeSyncNtpTime(long syncedTime);
}
