package com.cylara.acsdk.media;

/**
 * A DataCallback that takes the data as a result.
 */
public interface ResultCallback<T> extends DataCallback<T> {
    void onResult(T result);

    @Override
    default void onData(T data) {
        onResult(data);
    }
}
