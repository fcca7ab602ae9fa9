package com.zallevan.client.api;

/**
 * Result of an asynchronous request: the raw response on success, a {code, message} JSON text on
 * error, and the progress of an upload.
 */
public interface IRequestListener {
    void onSuccess(String result);

    void onError(String result);

    default void onProgress(String uploadModel, float progress) {
    }
}
