package com.zallevan.client.api;

/**
 * Business type of a start, sent as "bizType".
 */
public enum CloudAppBizType {
    NORMAL(21);

    private final int value;

    CloudAppBizType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
