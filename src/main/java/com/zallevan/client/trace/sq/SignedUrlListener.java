package com.zallevan.client.trace.sq;

import android.text.TextUtils;

import com.zallevan.client.api.IRequestListener;
import com.cylara.utils.AsyncExecutor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Receives the signed-URL data JSON and builds the Host and Content-Type headers from its
 * "headers" object. It then queues an ObsUploadTask, which uploads file and reports to listener;
 * errors pass straight to listener.
 */
class SignedUrlListener implements IRequestListener {
    final File file;

    final IRequestListener listener;

    SignedUrlListener(File file, IRequestListener listener) {
        this.file = file;
        this.listener = listener;
    }

    @Override
    public void onError(String s) {
        if(listener != null){
            listener.onError(s);
        }
    }

    @Override
    public void onSuccess(String s) {
        try {
            // An empty response starts no upload and makes no callback.
            if(!TextUtils.isEmpty(s)){
                JSONObject json = new JSONObject(s);
                // Without a "headers" object the exception is caught below and reported to the
                // listener.
                JSONObject headersJson = json.optJSONObject("headers");
                Map headersMap=new HashMap<>();
                // A header missing from the object is sent as an empty string, since optString
                // returns "" for absent keys.
                headersMap.put("Host",headersJson.optString("Host"));
                headersMap.put("Content-Type",headersJson.optString("Content-Type"));
                AsyncExecutor.getInstance().execute(new ObsUploadTask(this,json,headersMap));
            }
        }catch (Throwable t){
            t.printStackTrace();
            onError(t.toString());
        }
    }

}
