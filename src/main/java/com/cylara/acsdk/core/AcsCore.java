/*
 * Tests the two lowest bits of a flags word and declares a native lookup of a status description
 * by action code.
 */
package com.cylara.acsdk.core;

public final class AcsCore {
    public static boolean isFlag1Set(int dwFlags) {
        return (dwFlags & 1) == 1;
    }

    public static boolean isFlag2Set(int dwFlags) {
        return (dwFlags & 2) == 2;
    }

    public static native String nativeStatusDesc(int action);
}
