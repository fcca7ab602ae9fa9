/*
 * Downloads an APK through the system DownloadManager and shows its progress in a dialog.
 * downNewApk enqueues the request, saves the download id in the downloadcomplete preferences, and
 * registers a ContentObserver on the downloads provider. On each change notification the observer
 * queries that id, posts a progress update to the handler, and on success or failure closes the
 * dialog and unregisters itself. The refernece, handler and mProgress fields link the enqueue step
 * to these callbacks.
 */
package rendavik.cs.com.rendavik.util;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

public class UpdateNewVersion {
    private Context context;
    /**
     * Id returned by enqueue; the observer filters every query by it, so a second downNewApk call
     * moves progress reporting to the newer download.
     */
    private long refernece;

    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 127;

    /**
     * The handler both delivers observer callbacks and runs the dialog updates posted from them.
     */
    public UpdateNewVersion(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void downNewApk(String url) {

        DownloadManager downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);

        DownloadManager.Request request = new DownloadManager.Request(uri);
        // The file name is the text after the last slash, e.g. ".../files/app-1.2.apk" is saved as
        // app-1.2.apk in the public Downloads folder.
        String apkfilename = url.substring(url.lastIndexOf("/") + 1);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkfilename);
        request.setDescription("下载新版本");

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setMimeType("application/vnd.android.package-archive");
        request.allowScanningByMediaScanner();
        request.setVisibleInDownloadsUi(true);

        refernece = downloadManager.enqueue(request);


        SharedPreferences sPreferences = context.getSharedPreferences(
                "downloadcomplete", 0);
        // commit writes synchronously, so the id is stored before the observer is registered.
        sPreferences.edit().putLong("refernece", refernece).commit();


        DownloadChangeObserver downloadObserver = new  DownloadChangeObserver(handler);

        // notifyForDescendants is true so that changes on individual download rows under this URI
        // also trigger onChange.
        context.getContentResolver().registerContentObserver(CONTENT_URI, true, downloadObserver);

    }



    public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");

    /**
     * Creates the dialog on the first update only. Sizes shown are whole megabytes by integer
     * division, e.g. 5,500,000 of 12,000,000 bytes shows 5M/11M; a total under 1,048,576 bytes
     * gives a max of 0.
     */
    private void UpdateDownloadProgress(int progress, int total) {
        if (mProgress == null) {
            mProgress = new ProgressDialog(context);
            mProgress.setTitle("正在下载");
            mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgress.setCancelable(false);
            mProgress.setCanceledOnTouchOutside(false);
            mProgress.setProgressNumberFormat("%dM/%dM");
            mProgress.show();
        }

        mProgress.setMax(total / 1024 / 1024);
        mProgress.setProgress(progress / 1024 / 1024);
    }

    private Handler handler;
    private ProgressDialog mProgress;

    class DownloadChangeObserver extends ContentObserver {

        public DownloadChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(refernece);
            DownloadManager downloadManager = (DownloadManager) context
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            final Cursor cursor = downloadManager.query(query);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final int fileSizeIdx =
                            cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    final int bytesDLIdx =
                            cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    final int statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    // The cursor is read and closed inside the posted Runnable, so it stays open
                    // until the handler runs it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("text", cursor.getInt(bytesDLIdx) + "/" + cursor.getInt(fileSizeIdx));
                            UpdateDownloadProgress(cursor.getInt(bytesDLIdx), cursor.getInt(fileSizeIdx));
                            // 下载结束（成功或失败）：关闭进度框，停止监听
                            int status = cursor.getInt(statusIdx);
                            cursor.close();
                            // Pending, running and paused statuses keep the dialog and observer
                            // active; mProgress is non-null here because UpdateDownloadProgress
                            // has just run.
                            if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                                mProgress.dismiss();
                                context.getContentResolver().unregisterContentObserver(DownloadChangeObserver.this);
                            }
                        }
                    });

                } else {
                    // An empty result, with no row for this id, is closed without any update.
                    cursor.close();
                }
            }
        }

    };

}
