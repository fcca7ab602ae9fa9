/*
 * Static wrapper around a native audio/video path. A class-locked flag makes start run its two
 * native init calls once until stop, and stop run its two teardown calls only after a start. The
 * native return codes are logged, not checked.
 */
package com.cylara.acsdk.codec;

import com.cylara.acsdk.core.StreamSample;
import com.cylara.utils.Log2;

public class Amlogic {
    private static boolean initialized;

    public static void start() {
        synchronized (Amlogic.class) {
            if (!initialized) {
                // The flag is set before the native calls, so a failing init still counts as
                // started and a later start will not retry it.
                initialized = true;
                int ret = nativeInit();
                Log2.info("Amlogic", "nativeInit()=" + ret);
                ret = nativeAudioVideoInit();
                Log2.info("Amlogic", "nativeAudioVideoInit()=" + ret);
            }
        }
    }

    public static void stop() {
        synchronized (Amlogic.class) {
            if (initialized) {
                initialized = false;
                int ret = nativeStop();
                Log2.info("Amlogic", "nativeStop()=" + ret);
                ret = nativeUninit();
                Log2.info("Amlogic", "nativeUninit()=" + ret);
            }
        }
    }

    public static boolean injectStream(StreamSample sample) {
        // True only when the native inject returns 0; any other code gives false.
        return nativeInject(sample) == 0;
    }

    private static native int nativeAudioVideoInit();

    private static native int nativeInit();

    private static native int nativeStop();

    private static native int nativeUninit();

    private static native int nativeInject(StreamSample sample);
}
