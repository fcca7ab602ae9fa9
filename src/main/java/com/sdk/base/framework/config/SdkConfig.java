package com.sdk.base.framework.config;

/**
 * Framework switches read by the task classes.
 */
public class SdkConfig {
    public static Boolean status;
}
