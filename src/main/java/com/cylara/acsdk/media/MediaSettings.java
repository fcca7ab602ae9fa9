package com.cylara.acsdk.media;

/**
 * Render settings the player screen reads.
 */
public final class MediaSettings {
    public static int getRenderMode() {
        return FilterManager.getVideoPlayFeature();
    }

    /**
     * The direct player (104) draws on its own layer below the view, which then only takes input.
     */
    public static boolean isTextureTransparent() {
        return getRenderMode() == 104;
    }
}
