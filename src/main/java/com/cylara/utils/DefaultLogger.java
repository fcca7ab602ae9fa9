/*
 * Maps each of the four levels to the android.util.Log call of the same priority, with tag and
 * message unchanged; Logger has already dropped lines below its level.
 */
package com.cylara.utils;

import android.util.Log;

/**
 * The sink used until another is set: Android's log.
 */
public class DefaultLogger implements ILog {
    @Override
    public void debug(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void info(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    public void warn(String tag, String message) {
        Log.w(tag, message);
    }

    @Override
    public void error(String tag, String message) {
        Log.e(tag, message);
    }
}
