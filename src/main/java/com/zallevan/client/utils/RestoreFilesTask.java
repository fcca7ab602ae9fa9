/*
 * Downloads an app backup archive on a background thread, removes its data/local tree, repacks the
 * archive at the same path and reports the outcome to the callback held by PlayerEventHub. While
 * the player is playing, it first starts batch storage and waits for the backup state before
 * asking for the download URL. Each failure is sent through publishProgress as a (code, message)
 * pair, so onProgressUpdate reports it on the UI thread and doInBackground returns null. On
 * success the archive path goes to onPostExecute.
 */
package com.zallevan.client.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.CloudAppConst;
import com.zallevan.client.exception.AcsPlayerException;
import com.zallevan.client.player.AcsPlayerService;
import com.zallevan.client.player.PlayerEventHub;
import com.zallevan.client.request.IRequest;
import com.zallevan.client.request.RequestFactory;
import com.cylara.utils.AppInitializer;
import com.cylara.utils.HttpHelper;
import com.cylara.utils.Log2;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

class RestoreFilesTask extends AsyncTask<Object, Object, String> {
  /**
   * Request parameters: they are copied into the request, supply roomSession and
   * appBackupFileRestorePath, and are passed back to the failure callback.
   */
  final Bundle extras;

  RestoreFilesTask(Bundle extras) {
    this.extras = extras;
  }

  @Override
  protected void onProgressUpdate(Object... values) {
    super.onProgressUpdate(values);
    CloudAppClient.Callback callback = PlayerEventHub.getCallback();
    if(callback != null) {
      // A copy is built so that removing roomSession keeps it out of the callback bundle while the
      // task's own extras stay intact.
      Bundle bundle = new Bundle();
      bundle.putAll(extras);
      bundle.remove("roomSession");
      // values[0] is either the string code from the JSON response or the int HTTP status, so
      // String.valueOf gives one form; values[1] is always the message.
      callback.onRestoreFilesDownloadFailure(bundle, String.valueOf(values[0]), (String) values[1]);
    }
  }

  @Override
  protected void onPostExecute(String s) {
    // A null or empty result means doInBackground failed, and that failure was already reported
    // through onProgressUpdate, so it is only logged here.
    if (TextUtils.isEmpty(s)) {
      Log2.info("Utils", "path is null");
      return;
    }
    CloudAppClient.Callback callback = PlayerEventHub.getCallback();
    if (callback != null) {
      callback.onRestoreFilesDownloadComplete(s);
    } else {
      Log2.info("Utils", "callback is null");
    }
  }

  @Override
  protected String doInBackground(Object... objects) {
    IRequest request = RequestFactory.getRequest();
    request.putBundle(extras);
    try {
      // Storage and the backup-state wait are needed only while the player is playing.
      boolean backup = AcsPlayerService.getInstance().isPlaying();
      Context context = AppInitializer.getContext();
      String roomSession = extras.getString("roomSession");
      if (backup) {
        request.batchStorage(context, roomSession, extras);
        // Polls once a second until getBackupSate returns true before the download URL is
        // requested.
        while (true) {
          boolean backupSate = request.getBackupSate(context, roomSession, extras);
          if (backupSate) {
            break;
          }
          Thread.sleep(1000);
        }
      }
      String downloadUrlResponse = request.getDownloadUrl(AppInitializer.getContext(), extras);
      // The response is JSON; only code "1" counts as success, and then data holds the URL, e.g.
      // code "0" publishes ("0", message) and returns null.
      JSONObject jsonObject = new JSONObject(downloadUrlResponse);
      String code = jsonObject.optString("code");
      if (!"1".equals(code)) {
        publishProgress(code, jsonObject.optString("message"));
        return null;
      }
      String data = jsonObject.optString("data");

      String filePath = extras.getString("appBackupFileRestorePath");
      HashMap headers = new HashMap();
      HttpHelper.HttpResponse httpResult = Utils.downloadFile(data, filePath, headers);

      Log2.info("Utils", httpResult.responseCode + "");
      // Any other status is reported with its number, e.g. 404 publishes (404, "http download
      // request failure").
      if (200 == httpResult.responseCode) {
        File file = new File(filePath);
        if (!file.exists()) {
          if (file.getParentFile().mkdirs()) {
            file.createNewFile();
          }
        }
        if (file.exists()) {
          // The temporary directory sits beside the archive, so extraction and repacking stay
          // inside the archive's folder.
          String dir = file.getParent()
              + "/unCompress_tmp";
          File tmp = new File(dir);
          if (!tmp.exists()) {
            tmp.mkdirs();
          }
          // Extract, delete data/local, then rewrite the archive at the same path from the
          // remaining top-level entries; the temporary directory is removed last.
          TarUtils.extractTar(file.getAbsolutePath(), tmp);
          File localFile = new File(dir + "/data/local");
          Utils.deleteRecursively(localFile);
          TarUtils.compressFiles(file.getAbsolutePath(),
              new File(dir).listFiles());
          Utils.deleteRecursively(new File(dir));
        }
        Log2.info("Utils", "return path " + filePath);
        return filePath;
      } else {
        publishProgress(httpResult.responseCode, "http download request failure");
      }

    } catch (Exception e) {
      e.printStackTrace();
      // AcsPlayerException keeps its own code; any other exception is reported with the internal
      // error code and its message, which may be null.
      publishProgress(e instanceof AcsPlayerException ? ((AcsPlayerException) e).getCode() : CloudAppConst.CLOUD_APP_RET_CODE_INTERNAL_ERROR, e.getMessage());
    }
    return null;
  }
}
