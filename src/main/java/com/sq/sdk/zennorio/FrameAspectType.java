package com.sq.sdk.zennorio;

/**
 * The stream's frame aspect; the ordinal is what is sent, so keep this order.
 */
public enum FrameAspectType {
    FRAME_ASPECT_NON,
    FRAME_ASPECT_16_9,
    FRAME_ASPECT_18_9,
    FRAME_ASPECT_20_9,
    FRAME_ASPECT_1_1
}
