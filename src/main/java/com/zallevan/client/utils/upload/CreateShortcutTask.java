/*
 * Reads the app's title and icon path from UploadManager.getApkInfo and builds a createShortcut
 * JSON with the package, app name and numeric session. It then uploads the icon file with that
 * JSON as metadata, using UploadManager.requestTimeout. When no uploader is registered for
 * sessionKey, because the channel has not opened or has disconnected, it logs and does nothing.
 */
package com.zallevan.client.utils.upload;

import android.content.Context;

import com.cylara.utils.AppInitializer;
import com.cylara.utils.Log2;

import org.json.JSONObject;

import cloudsdk.core.transfer.FileUploader;

 /**
  * Sends the app icon with a createShortcut request through the FileUploader registered for
  * sessionKey.
  */
 class CreateShortcutTask implements Runnable {
   final String pkgName;
   final String userPhoneId;
   /**
    * The numeric session sent in the JSON; sessionKey is the separate string key into
    * fileUploaders.
    */
   final long session;
   final String sessionKey;

   CreateShortcutTask(String pkgName, String userPhoneId, long session, String sessionKey) {
    this.pkgName = pkgName;
    this.userPhoneId = userPhoneId;
    this.session = session;
    this.sessionKey = sessionKey;
  }

  @Override
  public void run() {
    Context context = AppInitializer.getContext();
    JSONObject obj = UploadManager.getApkInfo(context, pkgName, userPhoneId);
    try {
      String title = obj.optString("title");
      String iconPath = obj.optString("iconPath");
      JSONObject root = new JSONObject();
      // putOpt leaves out any key whose value is null.
      root.putOpt("action","createShortcut");
      root.putOpt("pkgName", pkgName);
      root.putOpt("appName", title);
      root.putOpt("session", session);
      Log2.info("OBSUploader"," submitFile == "+root);
      FileUploader mLfts = UploadManager.fileUploaders.get(sessionKey);
      if(mLfts == null){
        Log2.info("OBSUploader"," mLfts is null ");
        return;
      }
      mLfts.startUpload(iconPath,root,UploadManager.requestTimeout);
    } catch (Exception e){
      e.printStackTrace();
    }
  }
}
