package com.cylara.acsdk.core;

/**
 * The native engine's configuration store, keyed by section and name (section 0 holds strings
 * such as paths and versions), plus its string cache.
 */
public class AcsConfig {
    public static native int nativeReadInt(int section, String name);

    public static native String nativeReadString(int section, String name);

    public static native void nativeWriteInt(int section, String name, int value);

    public static native void nativeWriteString(int section, String name, String value);

    public static native String nativeCacheGet(String key);

    public static native void nativeCacheSet(String key, String value);

    /**
     * The directory given to the engine at init; logs, data and config files live there.
     */
    public static String getRootPath() {
        return nativeReadString(0, "rootPath");
    }

    public static String getLogDir() {
        return getRootPath();
    }

    public static String getDataDir() {
        return getRootPath();
    }

    public static String getConfigDir() {
        return getRootPath();
    }

    public static String getWssPath() {
        return nativeReadString(0, "wssPath");
    }

    public static String getVersion() {
        return nativeReadString(0, "version");
    }

    public static String getBuildVersion() {
        return nativeReadString(0, "buildVersion");
    }
}
