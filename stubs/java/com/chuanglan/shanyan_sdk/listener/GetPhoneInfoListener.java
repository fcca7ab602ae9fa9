package com.chuanglan.shanyan_sdk.listener;

/** Stand-in for the one-key login SDK's callback of the same name (not served). */
public interface GetPhoneInfoListener {
    void getPhoneInfoStatus(int code, String result);
}
