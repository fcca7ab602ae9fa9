/*
 * Uploads the log file held by a SignedUrlListener to the signed URL in its JSON, trying at most
 * three times with a one-second pause after each failure. It then calls the listener's callback
 * once: onSuccess on the first accepted upload, or onError if all three attempts fail.
 */
package com.zallevan.client.trace.sq;

import com.cylara.utils.Log2;

import java.util.Map;

import org.json.JSONObject;

class ObsUploadTask implements Runnable {
    final SignedUrlListener owner;

    final JSONObject signedUrlJson;

    final Map headers;

    ObsUploadTask(SignedUrlListener callback, JSONObject signedUrlJson, Map headers) {
        this.owner = callback;
        this.signedUrlJson = signedUrlJson;
        this.headers = headers;
    }

    @Override
    public void run() {
        boolean uploaded =false;
        int attempts =3;
        while (attempts-- > 0){
            uploaded = ObsUploader.uploadToSignedUrl(signedUrlJson.optString("signedUrl"),headers, owner.file);
            Log2.info("LogsObsUpload", " uploadFileToObs result " + uploaded);
            if(uploaded){
               if(owner.listener != null){
                   owner.listener.onSuccess("success");
               }
               break;
            }
            try {
                // This pause also runs after the third failure, just before the loop ends; an
                // interrupt is only printed, and the attempts go on.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if(!uploaded && owner.listener != null){
            owner.listener.onError("failed");
        }
    }
}
