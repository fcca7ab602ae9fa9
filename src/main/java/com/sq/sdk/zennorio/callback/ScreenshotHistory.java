package com.sq.sdk.zennorio.callback;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Drops repeated screenshot results: a device's result that comes again within half the
 * interval (milliseconds) of the last one is a repeat.
 */
public final class ScreenshotHistory {
    private static final Map<String, Long> lastResult = new HashMap<>();
    private static long intervalMs = 60;

    private ScreenshotHistory() {
    }

    /**
     * @param interval in milliseconds
     */
    public static synchronized void setIntervalMs(int interval) {
        intervalMs = interval;
    }

    public static synchronized void clear() {
        lastResult.clear();
    }

    public static synchronized boolean isDoubleRepeat(String deviceId) {
        long now = SystemClock.elapsedRealtime();
        Long last = lastResult.get(deviceId);
        if (last != null && now - last < intervalMs / 2) {
            return true;
        }
        lastResult.put(deviceId, now);
        return false;
    }
}
