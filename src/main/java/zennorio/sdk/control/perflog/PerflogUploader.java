/*
 * Uploads performance log files to object storage under a key path built per device. The
 * constructor fixes the date, the time and five configuration strings once, and also switches the
 * player's video perf mode. uploadLog accepts a .txt log and passes the work to a background
 * executor. The first run uploads an info.json that describes the session, and only after that
 * succeeds is each log zipped and uploaded. Every upload goes through ObsHelper.upload with a key
 * from buildKeyPrefix, and each local file sent is deleted afterwards.
 */
package zennorio.sdk.control.perflog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.cylara.acsdk.adapter.PlayerConfig;
import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.utils.AsyncExecutor;
import com.cylara.utils.Logger;
import com.cylara.utils.FileUtils;
import com.cylara.utils.ZipUtils;
import com.sq.sdk.zennorio.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import ixdevia.ixdevia.control.SdkHelper;

public final class PerflogUploader {
    /**
     * Both formats are used only in the constructor, so every key built by one instance carries
     * the same date and time segments.
     */
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH-mm-ss");
    final Context context;
    String date;
    String devType;
    /**
     * Set by the first successful uploadInfo. While it is false, each uploadLog run tries the info
     * upload again before anything else.
     */
    boolean infoUploaded;
    String memberId;
    String accessToken;
    String pkgs;
    String time;
    String token;
    String obsInfoUrl;

    final ZipUtils zipper = new ZipUtils();

    public PerflogUploader(Context context, Bundle configuration) {
        this.context = context;
        this.date = dateFormat.format(new Date());
        this.time = timeFormat.format(new Date());
        this.devType = context.getString(R.string.devType);
        // A missing Bundle key leaves the field null, and isConfigured treats null the same as
        // empty.
        this.memberId = configuration.getString("memberId");
        this.accessToken = configuration.getString("accessToken");
        this.pkgs = configuration.getString("pkgs");
        this.token = configuration.getString("token");
        this.obsInfoUrl = configuration.getString("obsInfoUrl");
        // With all five values present, perf mode 2 is switched on. Otherwise mode 2 is only
        // dropped to 0, and only when the microphone perf option is unset (negative).
        if (isConfigured()) {
            PlayerConfig.setEnableVideoPerf(2);
        } else if (SdkHelper.getSdkSettings().getMicConfig().micPerf < 0 && 2 == PlayerConfig.getEnableVideoPerf()) {
            PlayerConfig.setEnableVideoPerf(0);
        }
    }

    private String buildKeyPrefix() {
        // Key layout is perf_log/memberId/date/boxId/time/pkgs/devType/token/, and the caller adds
        // a file name such as info.json.
        String boxId = PlayerConfig.getBoxId();
        if (TextUtils.isEmpty(boxId)) {
            // An empty box id throws instead of building a key with an empty segment. uploadInfo
            // catches this; in uploadFile it leaves the executor task once the finally block has
            // run.
            throw new RuntimeException("Invalid @boxid");
        }
        return "perf_log/" + this.memberId + "/" + this.date + "/" + boxId + "/" + this.time + "/" + this.pkgs + "/" + this.devType + "/" + this.token + "/";
    }

    private boolean isConfigured() {
        return (TextUtils.isEmpty(this.memberId) || TextUtils.isEmpty(this.accessToken) || TextUtils.isEmpty(this.pkgs) || TextUtils.isEmpty(this.token) || TextUtils.isEmpty(this.obsInfoUrl)) ? false : true;
    }

    private boolean uploadInfo(Context context) {
        File infoJson = new File(context.getCacheDir(), "info.json");
        boolean success = false;
        try {
            try {
                // Both native calls must return JSON text that contains "consumer" and "producer"
                // objects; otherwise the catch below leaves the result false.
                JSONObject consumerObj = new JSONObject(AcsConfigEx.nativeMakeConsumer());
                JSONObject producerObj = new JSONObject(AcsConfigEx.nativeGetPushProducer());
                JSONObject jsonInfo = new JSONObject();
                jsonInfo.put("memberId", this.memberId);
                jsonInfo.put("pkg", this.pkgs);
                jsonInfo.put("devType", this.devType);
                jsonInfo.put("token", this.token);
                jsonInfo.put("consumer", consumerObj.getJSONObject("consumer"));
                jsonInfo.put("producer", producerObj.getJSONObject("producer"));
                infoJson.delete();
                FileUtils.writeJson(infoJson, jsonInfo);
                success = ObsHelper.upload(this.obsInfoUrl, this.accessToken, buildKeyPrefix() + "info.json", infoJson);
            } catch (Exception e) {
                Logger.error("PerflogUploader", e.toString());
                e.printStackTrace();
            }
        } finally {
            // The temporary file is removed whether the upload succeeded, failed or threw.
            infoJson.delete();
            Logger.info("PerflogUploader", "obsUpload(info.json) = " + success);
        }
        return success;
    }

    private boolean uploadFile(File f, String fileKey) {
        boolean success = false;
        try {
            // There is no catch here. ObsHelper.upload handles its own failures, but an exception
            // from buildKeyPrefix still propagates after finally has deleted the zip and logged
            // false.
            success = ObsHelper.upload(this.obsInfoUrl, this.accessToken, buildKeyPrefix() + fileKey, f);
            return success;
        } finally {
            // The zip is deleted even after a failed upload, so this class never sends it again on
            // its own.
            f.delete();
            Logger.info("PerflogUploader", "obsUpload(" + fileKey + ") = " + success);
        }
    }

    public void uploadLog(final File sourceFile) {
        String sourceFileName = sourceFile.getName();
        // Only .txt logs are handled, and nothing happens until all five configuration values are
        // set.
        if (!isConfigured() || !sourceFileName.endsWith(".txt")) {
            return;
        }
        // The zip goes next to the log. replace swaps every ".txt" in the name, so "a.txt" becomes
        // "a.zip" and "x.txt_y.txt" becomes "x.zip_y.zip".
        final File targetFile = new File(sourceFile.getParent(), sourceFileName.replace(".txt", ".zip"));
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The info file is uploaded once before any zipped log.
                if (!PerflogUploader.this.infoUploaded) {
                    PerflogUploader tmp = PerflogUploader.this;
                    tmp.infoUploaded = tmp.uploadInfo(PerflogUploader.this.context);
                }
                // A failed info upload skips zipping entirely. uploadFile runs only when zip
                // reports success.
                if (PerflogUploader.this.infoUploaded && PerflogUploader.this.zipper.zip(sourceFile, targetFile)) {
                    PerflogUploader.this.uploadFile(targetFile, targetFile.getName());
                }
            }
        });
    }
}
