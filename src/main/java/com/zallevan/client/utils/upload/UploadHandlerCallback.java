/*
 * Runs on the upload thread's work handler. For what 65348 it unpacks an upload request from the
 * message bundle and msg.obj into UploadManager.uploadFile, and for 65365 it cancels the upload
 * named by msg.obj.
 */
package com.zallevan.client.utils.upload;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zallevan.client.api.FileMimeType;
import com.zallevan.client.api.IRequestListener;
import com.cylara.utils.Log2;

 class UploadHandlerCallback implements Handler.Callback{
  final UploadThread thread;

  UploadHandlerCallback(UploadThread thread) {
    this.thread = thread;
  }

  @Override
  public boolean handleMessage(Message msg) {
    switch (msg.what) {
      case 65348:
        try {
          Bundle data = msg.getData();
          Log2.info("OBSUploader"," ===handleMessage== "+data.toString());
          String userPhoneId = data.getString("userPhoneId");
          String pkgName = data.getString("pkgName");
          String filePath = data.getString("filePath");
          String saveTargetDir = data.getString("saveTargetDir");
          // getLong returns 0 when no session was put.
          long session = data.getLong("session");
          // valueOf throws on a missing or unknown name, and the catch below then drops the
          // request without starting an upload.
          FileMimeType fileMimeType = FileMimeType.valueOf(data.getString("fileMimeType"));
          IRequestListener listener = (IRequestListener) msg.obj;
          UploadManager.uploadFile(userPhoneId, pkgName, session, filePath, saveTargetDir, fileMimeType, listener);
        } catch (Exception e){
          e.printStackTrace();
        }

        break;
      case 65365:
        UploadManager.cancelUpload((String) msg.obj);
        break;
    }
    // Returning false lets the Handler's own handleMessage run after this callback.
    return false;
  }
}
