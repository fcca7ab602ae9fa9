package com.sq.sdk.zennorio;

/**
 * What a session streams: one app ("cloudapp") or the whole phone ("cloudphone").
 */
public enum CloudType {
    CLOUD_TYPE_APP,
    CLOUD_TYPE_PHONE
}
