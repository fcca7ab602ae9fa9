/*
 * A callback handed each piece of data of type T.
 */
package com.cylara.acsdk.media;

public interface DataCallback<T> {
    void onData(T data);
}
