/*
 * Delivers upload events on its looper according to message what. For 65280 success, 65297 error
 * and 65314 progress, it first notifies UploadManager, then calls the matching IRequestListener
 * method when msg.obj is one. For 65331 it reloads the saved list, and it ignores other what
 * values.
 */
package com.zallevan.client.utils.upload;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zallevan.client.api.IRequestListener;
import com.cylara.utils.Log2;

 class UploadHandler extends Handler {

  UploadHandler(Looper looper) {
    super(looper);
  }

  @Override
  public void handleMessage(Message msg) {
    super.handleMessage(msg);
    Object obj = msg.obj;
    switch (msg.what) {
      case 65280:
        // Success and error messages carry their result string under data in the message bundle.
        String string = msg.getData().getString("data");
        UploadManager.notifySuccess(string);
        if (obj != null && obj instanceof IRequestListener) {
          Log2.info("OBSUploader", String.format(" callback onSuccess  %s , result is %s ", obj, string));
          ((IRequestListener) obj).onSuccess(string);
        } else {
          Log2.info("OBSUploader", String.format(" callback onSuccess  %s", obj));
        }
        break;
      case 65297:
        string = msg.getData().getString("data");
        UploadManager.notifyError(string);
        if (obj != null && obj instanceof IRequestListener) {
          Log2.info("OBSUploader", String.format(" callback onError  %s , result is %s ", obj, string));
          ((IRequestListener) obj).onError(string);
        } else {
          Log2.info("OBSUploader", String.format(" callback onError  %s , result is %s ", obj, string));
        }
        break;
      case 65314:
        // A progress message carries a float under data and the model string under uploadModel.
        float progress = msg.getData().getFloat("data");
        String uploadModel = msg.getData().getString("uploadModel");
        UploadManager.notifyProgress(uploadModel,progress);
        if (obj != null && obj instanceof IRequestListener) {
          Log2.info("OBSUploader", String.format(" callback onProgress  %s , result is %s ", obj, progress));
          ((IRequestListener) obj).onProgress(uploadModel,progress);
        } else {
          Log2.info("OBSUploader", String.format(" callback onProgress  %s", obj));
        }
        break;
      case 65331:
        // obj must be a String here, or the cast throws.
        UploadManager.reloadSavedList((String) obj);
        break;
    }
  }
}
