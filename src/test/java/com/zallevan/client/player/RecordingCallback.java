/*
 * Builds a CloudAppClient.Callback as a dynamic proxy, so tests can record any callback method by
 * its name without implementing the interface.
 */
package com.zallevan.client.player;

import com.zallevan.client.api.CloudAppClient;

import java.lang.reflect.Proxy;

/** A CloudAppClient.Callback that hands each call's method name and arguments to a recorder. */
final class RecordingCallback {

    interface Recorder {
        void call(String method, Object[] args) throws Exception;
    }

    static CloudAppClient.Callback of(Recorder recorder) {
        return (CloudAppClient.Callback) Proxy.newProxyInstance(RecordingCallback.class.getClassLoader(),
                new Class[]{CloudAppClient.Callback.class}, (proxy, method, args) -> {
                    // Object methods are answered here rather than recorded: hashCode is 0, equals
                    // compares identity and toString is a fixed text. Putting the callback in a
                    // map or a log therefore adds no entries to the record.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("hashCode") ? 0 : method.getName().equals("equals") ? proxy == args[0] : "callback";
                    }
                    recorder.call(method.getName(), args);
                    return null;
                });
    }
}
