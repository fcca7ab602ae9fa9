package com.cylara.acsdk.media;

/**
 * Frees what the chains leave pooled once they are cleared.
 */
public final class MediaCleaner {
    public static void release() {
        MemPool.logPoolSizes();
        MemPool.clear();
    }
}
