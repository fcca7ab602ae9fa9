/*
 * Before formatting, each call checks the current level, then sends the line to the sink set at
 * that moment or to the fallback. As a result, setLogger and setLevel take effect from the next
 * line on, on any thread.
 */
package com.cylara.utils;

import android.util.Log;

/**
 * Static logging facade over one ILog sink, filtered by one level (Android priorities). Until a
 * sink is set (BSLog.setup sets one), lines go to a DefaultLogger.
 */
public class Logger {
    private static final ILog fallback = new DefaultLogger();
    /**
     * Null means the fallback is used, so setLogger(null) sends lines back to Android's log.
     */
    private static volatile ILog logger;
    /**
     * A line passes when its priority is at least this level; at WARN, debug and info are dropped
     * while warn and error are kept.
     */
    private static volatile int level = Log.DEBUG;

    public static ILog getLogger() {
        return logger;
    }

    public static void setLogger(ILog sink) {
        logger = sink;
    }

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    private static ILog sink() {
        // The field is read once into a local, so a concurrent setLogger(null) cannot produce a
        // null sink between the check and the return.
        ILog sink = logger;
        return sink != null ? sink : fallback;
    }

    public static void debug(String tag, String message) {
        if (level <= Log.DEBUG) sink().debug(tag, message);
    }

    public static void info(String tag, String message) {
        if (level <= Log.INFO) sink().info(tag, message);
    }

    public static void warn(String tag, String message) {
        if (level <= Log.WARN) sink().warn(tag, message);
    }

    public static void error(String tag, String message) {
        if (level <= Log.ERROR) sink().error(tag, message);
    }

    public static void debugf(String tag, String format, Object... args) {
        if (level <= Log.DEBUG) sink().debug(tag, String.format(format, args));
    }

    public static void infof(String tag, String format, Object... args) {
        if (level <= Log.INFO) sink().info(tag, String.format(format, args));
    }

    public static void errorf(String tag, String format, Object... args) {
        if (level <= Log.ERROR) sink().error(tag, String.format(format, args));
    }
}
