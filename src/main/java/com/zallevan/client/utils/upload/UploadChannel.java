/*
 * Runs one WebSocket channel per upload session and keeps UploadManager's per-session maps in step
 * with it. onOpened registers a ChannelUploadManager in UploadManager.fileUploaders under
 * sessionId; binary frames that start with an upload response code are passed to that uploader, so
 * they rely on onOpened having run first. JSON "installApk" messages update UploadManager, may ask
 * the server to delete its cached file and post the result to UploadManager.uiHandler.
 * onDisconnected clears this session's upload set and removes its socket and uploader entries.
 */
package com.zallevan.client.utils.upload;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.zallevan.client.utils.InstallErrorHelper;
import com.zallevan.client.utils.upload.UploadManager.UploadModel;
import com.cylara.utils.AppInitializer;
import com.cylara.utils.Log2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;

import lombok.SneakyThrows;
import org.json.JSONObject;

import app.player.control.websocket.WsClient;
import cloudsdk.core.transfer.FileUploader;

class UploadChannel extends WsClient {
  /**
   * Key for this session in UploadManager's socket, uploader, upload-set and model lookups.
   */
  final String sessionId;
  /**
   * Copied into the data of the success message sent to the UI handler.
   */
  final Bundle extras;

  UploadChannel(String tag, String sessionId, Bundle extras) {
    super(tag);
    this.sessionId = sessionId;
    this.extras = extras;
  }

  @Override
  protected void onOpened() {
    //初始化切片上传管理类
    com.zallevan.client.utils.upload.ChannelUploadManager lfts =
        new com.zallevan.client.utils.upload.ChannelUploadManager(this, AppInitializer.getContext(), null, 1000, 120000);
    // Registering the uploader under sessionId is what lets onBinaryMessage find it.
    UploadManager.fileUploaders.put(sessionId, lfts);
  }

  @Override
  protected void onJsonMessage(JSONObject root) {
    super.onJsonMessage(root);
    Log2.info(tag, " onMessageImpl = " + root);
    try {
      String action = root.optString("action");
      // Only "installApk" is handled; other actions are logged and ignored.
      switch (action) {
        case "installApk":
          String result = root.optString("result");
          String pkgName = root.optString("pkgName");
          JSONObject obj = new JSONObject();
          UploadModel model = UploadManager.findUploadModel(sessionId, pkgName);
          if ("success".equals(result)) {
            try {
              // Without an in-memory model, the persisted set is searched for JSON with the same
              // pkgName; if none matches, obj stays an empty object.
              if (model == null) {
                Set<String> currentSet = UploadManager.getCurrentSet();
                for (String json : currentSet) {
                  JSONObject jo = new JSONObject(json);
                  String pkgNamePersist = jo.optString("pkgName");
                  if (pkgName.equals(pkgNamePersist)) {
                    obj = jo;
                    break;
                  }
                }
              } else {
                obj = model.toJson();
              }
              // Removal and the cloud-file delete sit in their own try, so a failure there still
              // lets the success message be sent.
              UploadManager.removeUploadItem(pkgName, model, obj.toString());
              deleteCloudCacheFile(root);
            } catch (Exception e) {
              e.printStackTrace();
            }
            Bundle data = new Bundle(extras);
            data.putString("data", obj.toString());
            // Message code 65280 carries the model's listener, or null when no model exists.
            Message success = UploadManager.uiHandler.obtainMessage(65280, model == null ? null : model.listener);
            success.setData(data);
            success.sendToTarget();
            UploadManager.removeUploadModel(sessionId, pkgName);
          } else if ("rejected".equals(result)) {

            UploadManager.finishUpload("应用安装失败，黑名单应用禁止安装！", pkgName, obj, model);
          } else if ("fail".equals(result)) {
            // stderr is preferred and stdout is the fallback; the variable holds whichever was
            // chosen.
            String stdout = root.optString("stderr");
            if (TextUtils.isEmpty(stdout)) {
              stdout = root.optString("stdout");
            }
            String installFailedCode = "应用安装失败！";
            // When an error code is extracted it is appended to the failure text; otherwise the
            // bare text is used.
            String code = InstallErrorHelper.extractErrorCode(stdout);
            if (!TextUtils.isEmpty(code)) {
              installFailedCode = "应用安装失败！" + code;
            }
            Log2.info(tag, String.format(" handleInstallFailed  , stdout is %s  , stderr is %s ", root.optString("stdout"), stdout));

            // The cloud copy is deleted only for codes that isCacheCleanupNeeded accepts, and only
            // when a filename is present.
            if (InstallErrorHelper.isCacheCleanupNeeded(code) && root.has("filename")) {
              Log2.info(tag, String.format(" deleteCloudCacheFile  , installFailedCode is %s  , root is %s ", code, root));
              deleteCloudCacheFile(root);
            }
            UploadManager.finishUpload(installFailedCode, pkgName, obj, model);
          }
          break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onDisconnected(int code, String reason) {
    super.onDisconnected(code, reason);
    Log2.info(tag, " ===onCloseImpl=== ");
    Set<String> uploadSet = UploadManager.getUploadSet(sessionId);
    // Only this session's set is cleared, and then its socket and uploader entries are dropped.
    uploadSet.clear();
    UploadManager.socketTasks.remove(sessionId);
    UploadManager.fileUploaders.remove(sessionId);
  }

  @Override
  protected void onBinaryMessage(ByteBuffer byteBuffer) {
    try {
      byteBuffer.order(ByteOrder.BIG_ENDIAN);
      // getShort(0) reads the first two bytes big-endian without moving the position, so dispatch
      // receives the whole frame.
      short code = byteBuffer.getShort(0);
      if (FileUploader.isResponseCode(code)) {
        FileUploader uploader = UploadManager.fileUploaders.get(sessionId);
        uploader.dispatch(byteBuffer);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @SneakyThrows
  private void deleteCloudCacheFile(JSONObject root) {
    // A missing filename throws JSONException, rethrown through @SneakyThrows; the success branch
    // catches it locally.
    String fileName = root.getString("filename");
    // A fresh object is built so the request carries only action and filename.
    root = new JSONObject();
    root.put("action", "deleteFile");
    root.put("filename", fileName);
    send(root.toString());
  }
}
