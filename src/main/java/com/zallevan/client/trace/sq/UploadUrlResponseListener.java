package com.zallevan.client.trace.sq;

import android.text.TextUtils;

import com.zallevan.client.api.IRequestListener;
import com.cylara.utils.Log2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the raw upload-URL response into the text of its "data" object for the listener held by
 * the owning UploadUrlRequestTask, and forwards errors to that same listener.
 */
class UploadUrlResponseListener implements IRequestListener {
    final UploadUrlRequestTask owner;

    UploadUrlResponseListener(UploadUrlRequestTask task) {
        owner = task;
    }

    @Override
    public void onError(String s) {
        Log2.info(ObsUploader.TAG,"onError result " + s);
        if(owner.listener != null){
            owner.listener.onError(s);
        }
    }

    @Override
    public void onSuccess(String s) {
        if(!TextUtils.isEmpty(s)){
            try {
                JSONObject json = new JSONObject(s);
                JSONObject data = json.optJSONObject("data");
                // With a null listener this falls through to the check below, which then does
                // nothing either.
                if(owner.listener != null && data != null){
                    owner.listener.onSuccess(data.toString());
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reached for an empty body, unparseable JSON or a missing "data" object; each case is
        // reported as "upload url is empty".
        if(owner.listener != null){
            owner.listener.onError("upload url is empty");
        }
    }
}
