/*
 * Each opened UploadChannel creates one of these and stores it in UploadManager.fileUploaders
 * under its session id. Outgoing chunks go to the socket found in UploadManager.socketTasks under
 * that id. Each callback finds the UploadModel in the session's model map and reports progress,
 * failure or completion through the static helpers of UploadManager. Every callback calls super
 * first and catches its own exceptions.
 */
package com.zallevan.client.utils.upload;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.trace.BehaviorTracer;
import com.zallevan.client.utils.upload.UploadManager.UploadModel;
import com.cylara.utils.Log2;

import java.io.File;
import java.nio.ByteBuffer;

import app.player.control.websocket.WsClient;
import cloudsdk.core.transfer.FileUploader;
import ixdevia.launcher.PlayerLauncher;

 /**
  * Ties FileUploader callbacks to one session: bytes go out over that session's socket, and
  * results update its UploadModel.
  */
 class ChannelUploadManager extends FileUploader {
   final UploadChannel channel;

   /**
    * UploadChannel passes a null dataFolder, a link check interval of 1000 ms and a maximum cache
    * age of 120000 ms.
    */
   ChannelUploadManager(UploadChannel channel, Context context, File dataFolder, long linkCheckIntervalMs, long maxCacheAgeMs) {
    super(context, dataFolder, linkCheckIntervalMs, maxCacheAgeMs);
    this.channel = channel;
  }

  @Override
  public boolean send(ByteBuffer buffer) {
    // Needs a client registered under the session id, and returns true whatever the socket does
    // with the buffer.
    WsClient client = UploadManager.socketTasks.get(channel.sessionId);
    client.send(buffer);
    return true;
  }

  @Override
  public void onSendCancel(String s, String pkgNameSrc, String errorContent) {
    super.onSendCancel(s, pkgNameSrc, errorContent);
    try {
      // Treated as completion: progress is forced to 100 and an UploadApp success behavior is
      // traced, with pkgNameSrc used as the package name when no model is tracked under s.
      UploadModel uploadModel = UploadManager.getOrCreateModelMap(channel.sessionId).get(s);
      if (uploadModel != null) {
        UploadManager.reportProgress(100.0F, uploadModel);
      }
      Bundle bundle = new Bundle();
      bundle.putAll(PlayerLauncher.getInstance().getRequestBundle());
      bundle.putString("pkgName", uploadModel == null ? pkgNameSrc : uploadModel.pkgName);
      BehaviorTracer.getInstance().uploadBehavior(bundle, "UploadApp success", "");
      Log2.info(channel.tag, "onSuccess: " + s + ", " + pkgNameSrc + ", " + errorContent + "," + UploadManager.getCurrentSet().toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onSendEnd(String pkgName, String filePath, long reasonCode, String msg, Exception exception) {
    super.onSendEnd(pkgName, filePath, reasonCode, msg, exception);
    Log2.info(channel.tag, "onFailure: " + pkgName + ", " + filePath + ", " + reasonCode + ", " + exception);
    try {
      // Treated as failure and looked up by pkgName. Only a tracked model gets the UI message with
      // the exception text appended, the install-failed notice, a failure trace and removal of its
      // upload item.
      UploadModel uploadModel = UploadManager.getOrCreateModelMap(channel.sessionId).get(pkgName);
      if (uploadModel != null) {
        String copy = exception.getMessage();
        String s = "上(续)传应用失败,请退出重试或联系客服!" + (TextUtils.isEmpty(copy) ? "" : copy);
        UploadManager.sendUiCallback(uploadModel, s, uploadModel.listener);
        UploadManager.sendInstallFailed(uploadModel.pkgName, s);
        Bundle bundle = new Bundle();
        bundle.putAll(PlayerLauncher.getInstance().getRequestBundle());
        bundle.putString("pkgName", uploadModel != null ? uploadModel.pkgName : filePath);
        BehaviorTracer.getInstance().uploadBehavior(bundle, "UploadApp failure", "");
        UploadManager.removeUploadItem(uploadModel.pkgName, uploadModel, uploadModel.toJson().toString());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onSendProgress(String s, String pkgName, float value, float total) {
    super.onSendProgress(s, pkgName, value, total);
    try {
      UploadModel uploadModel = UploadManager.getOrCreateModelMap(channel.sessionId).get(s);
      if (uploadModel != null) {
        // reportProgress takes a percentage, so a value of 0.42 becomes 42, the same scale as the
        // 100 sent on completion.
        UploadManager.reportProgress(value * 100, uploadModel);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
