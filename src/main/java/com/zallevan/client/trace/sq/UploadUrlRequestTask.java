/*
 * Runs off the caller's thread to request a signed log-upload URL through HttpRequester, wrapping
 * itself in an UploadUrlResponseListener so the response reaches this task's listener. An
 * exception from starting the request is turned into onError.
 */
package com.zallevan.client.trace.sq;

import android.os.Bundle;

import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.request.HttpRequester;

class UploadUrlRequestTask implements Runnable {
    final IRequestListener listener;
    final Bundle bundle;
    UploadUrlRequestTask(Bundle bundle,IRequestListener iRequestListener){
        this.bundle = bundle;
        this.listener = iRequestListener;
    }


    @Override
    public void run() {
        try {
            // The response listener keeps a reference to this task so it can reach the listener
            // field when the reply arrives.
            HttpRequester.requestLogUploadUrl(bundle, new UploadUrlResponseListener(this));
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError("upload happen exception");
        }
    }
}
