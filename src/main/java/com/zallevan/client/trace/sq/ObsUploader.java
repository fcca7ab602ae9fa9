/*
 * Uploads zipped logcat output to object storage in two background steps. uploadLogs zips the
 * logs, records the package and file suffix in the Bundle, and queues an UploadUrlRequestTask with
 * a SignedUrlListener that carries the file and the caller's listener. When a signed URL arrives,
 * that listener queues an ObsUploadTask, which calls uploadToSignedUrl through one shared
 * OkHttpClient.
 */
package com.zallevan.client.trace.sq;

import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.IRequestListener;
import com.cylara.utils.AsyncExecutor;
import com.cylara.utils.Log2;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import ixdevia.ixdevia.control.extend.LogcatHelper;

public class ObsUploader {
    static final String TAG = "LogsObsUpload";

    /**
     * Uses 6000 ms timeouts for connect, read and write, with no redirects, no automatic retry and
     * no cache, so retrying is left to ObsUploadTask.
     */
    static final OkHttpClient client = createClient(6000);

    private static OkHttpClient createClient(int timeout) {
        return new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .followRedirects(false)
                .retryOnConnectionFailure(false)
                .cache(null)
                .build();
    }

    /**
     * upload logs
     */
    public static void uploadLogs(Bundle bundle, IRequestListener listener) {
        try {
            File file = LogcatHelper.zipLogs();
            String fileExt = "zip";
            String name = file.getName();
            // The suffix is taken after the last dot: "logs.zip" gives index 4 and "zip". A name
            // with no dot, or only a leading one, keeps the default "zip".
            int index = name.lastIndexOf('.');
            if (index > 0) {
                fileExt = name.substring(index + 1);
            }
            // Copies pkgName to packName for the URL request.
            bundle.putString("packName",bundle.getString("pkgName"));
            bundle.putString("fileSuffixName",fileExt);
            requestUploadUrl(bundle, new SignedUrlListener(file, listener));
        }catch (Throwable t){
            t.printStackTrace();
            // no log file to zip, among others: the listener still gets an answer
            if (listener != null) {
                listener.onError(t.toString());
            }
        }
    }

    /**
     * request log upload obs temp url
     */
    private static void requestUploadUrl(Bundle bundle,IRequestListener listener) {
        Log2.info(TAG, "getLogUploadObsUrl go ");
        AsyncExecutor.getInstance().execute(new UploadUrlRequestTask(bundle, listener));
    }

    /**
     * 日志上传
     * @param signedUrl 上传的地址
     * @param headerParams 头部
     * @param file 文件
     * @return 上传成功返回 true
     */
    static boolean uploadToSignedUrl(String signedUrl, Map<String, String> headerParams, File file) {
        // An empty URL or a missing file fails without any network call.
        if (TextUtils.isEmpty(signedUrl) || file == null) {
            Log2.info(TAG, " uploadObsTempUrl params is  null return ");
            return false;
        }
        Response response = null;
        try {
            boolean result = false;
            Request.Builder requestBuilder = new Request.Builder();
            String contentType = "text/plain";
            if (null != headerParams && headerParams.size() > 0) {
                Set<String> keys = headerParams.keySet();
                for (String key : keys) {
                    // Content-Type is matched without regard to case and also becomes the body's
                    // media type; without it, text/plain is used.
                    if ("Content-Type".equalsIgnoreCase(key)) {
                        contentType = headerParams.get(key);
                    }
                    requestBuilder.header(key, headerParams.get(key));
                }
            }
            Log2.info(TAG, "contentType " + contentType);
            Request request = requestBuilder
                    .url(signedUrl).put(RequestBody.create(MediaType.parse(contentType), file))
                    .build();
            response = client.newCall(request).execute();
            try {
                Log2.info(TAG, "status:" + response.code());
                // Only HTTP 200 counts as success, and only then is the local zip deleted, so a
                // failed attempt can send the same file again.
                if (response.code() == 200) {
                    file.delete();
                    result = true;
                }
            } finally {
                // Closes the response on both the success and failure paths to release the
                // connection.
                response.close();
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


}
