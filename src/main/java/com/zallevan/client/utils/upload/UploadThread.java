package com.zallevan.client.utils.upload;

import android.os.Handler;
import android.os.HandlerThread;

import com.cylara.utils.Log2;

 class UploadThread extends HandlerThread {


  UploadThread(String name) {
    super(name);
  }


  @Override
  protected void onLooperPrepared() {
    super.onLooperPrepared();
    // UploadManager.workHandler is set only after this looper is prepared, and each new thread
    // replaces it.
    UploadManager.workHandler = new Handler(getLooper(), new UploadHandlerCallback(this));
  }

  @Override
  public void run() {
    // super.run() loops until the looper quits, so this line is logged only after the thread
    // stops.
    super.run();
    Log2.info("OBSUploader"," ===running== ");
  }
}
