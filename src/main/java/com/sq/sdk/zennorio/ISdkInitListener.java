package com.sq.sdk.zennorio;

/**
 * The host's listener for init and for messages outside a session.
 */
public interface ISdkInitListener {
    void onInitResult(int code, String json);

    boolean onMessage(int code, String json);
}
