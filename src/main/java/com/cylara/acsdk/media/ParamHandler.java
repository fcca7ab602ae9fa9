package com.cylara.acsdk.media;

/**
 * Handles one named parameter sent to a filter with setParam.
 */
public interface ParamHandler {
    void onParam(Object value);
}
