/*
 * Request variant whose stream responses carry an rtsaSignature block. Most overrides read an API
 * name from string resources and pass it to the matching IRequestV2 overload. assembleStreamBundle
 * adds to the base class's bundle assembly. It raises aport by 2, copies the signature fields into
 * the bundle through putRtsaSignature, which also hands them to AcsTracer, and caches the bundle
 * in PlayerLicenseCache when a userPhoneId is present.
 */
package com.zallevan.client.request;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.CloudAppConst;
import com.zallevan.client.exception.AcsPlayerException;
import com.zallevan.client.trace.AcsTracer;
import com.cylara.utils.AppInitializer;
import com.cylara.utils.Log2;
import com.sq.sdk.zennorio.R;

import cloudplay.sdk.core.cache.PlayerLicenseCache;
import lombok.SneakyThrows;

import org.json.JSONObject;

class RtsaPlayerRequest extends IRequestV2 {

    @SneakyThrows
    @Override
    protected void assembleStreamBundle(Bundle bundle, JSONObject data) {
        super.assembleStreamBundle(bundle, data);
        int code = data.getInt("code");
        data = (code == 1) ? data.getJSONObject("data") : data;
        JSONObject jsonObject = data.optJSONObject("rtsaSignature");
        // getInt returns 0 when aport is absent, so the value becomes 2 in that case; 5000 becomes
        // 5002. Running this twice on one bundle adds 4.
        bundle.putInt("aport", bundle.getInt("aport") + 2);
        putRtsaSignature(bundle, jsonObject);
        // The default "" covers a missing key, so caching happens only when userPhoneId holds
        // text.
        String userPhoneId = bundle.getString("userPhoneId", "");
        if (!TextUtils.isEmpty(userPhoneId)) {
            PlayerLicenseCache.getInstance().save(bundle, bundle);
        }
    }

    @Override
    public void autoStream(Context context) {
        // startTime is inherited state, recorded and logged before the start call.
        startTime = System.currentTimeMillis();
        Log2.info("RtsaPlayerRequest", "autoStream start  = " + startTime);
        String apiName = context.getString(R.string.api_rtsa_start);
        // The trailing 0 is the starting count handed to the base overload; getBackupSate,
        // getObsTmpUrl and openStreaming pass 0 the same way.
        autoStream(context, apiName, 0);
    }

    @Override
    public boolean batchStorage(Context context, String oldCode, Bundle b) {
        String apiName = context.getString(R.string.api_rtsa_batchStorage);
        return batchStorage(context, oldCode, apiName, b);
    }

    @Override
    public boolean checkSupportDecOptimization(Context context) {
        String apiName = context.getString(R.string.api_rtsa_device_check_support_dec_optimization);
        return checkSupportDecOptimization(context, apiName);
    }

    @Override
    protected boolean downloadProfile(Context context, String profile) {

        String api = context.getString(R.string.api_rtsa_get_profile);
        return downloadProfile(context, profile, api);
    }

    @Override
    protected void getAsyncAutoStreamResult(Context context, Bundle bundle, String api, int loopCount) {
        String apiName = context.getString(R.string.api_rtsa_device_get_asyn_autostream);
        getAsyncAutoStreamResult(context, bundle, api, apiName, loopCount);
    }

    @Override
    public boolean getBackupSate(Context context, String profile, Bundle bundle) {
        String api = context.getString(R.string.api_rtsa_state_query);
        return getBackupSate(context, profile, bundle, api, 0);
    }

    @Override
    public String getDownloadUrl(Context context, Bundle bundle) {
        String apiName = context.getString(R.string.api_rtsa_download_backup_files);
        return getDownloadUrl(context, apiName, bundle);
    }

    @Override
    public String getObsTmpUrl(Context context, String filePath) {
        String api = context.getString(R.string.api_rtsa_get_osb_tmp_url);
        return super.getObsTmpUrl(context, api, filePath, 0);
    }

    @Override
    public String getProfileLastCodec(Context context, String profile) {
        String api = context.getString(R.string.api_rtsa_last_profile_codec);
        return getProfileLastCodec(context, profile, api);
    }

    @Override
    public String installApk(Context context, String productId) {
        String api = context.getString(R.string.api_rtsa_install_apk);
        return super.installApk(context, api, productId);
    }

    @Override
    public void join(Context context) {
        String api = context.getString(R.string.api_rtsa_join);
        join(context, api);
    }

    /**
     * This method and setAFKTime are public and take (Context, Bundle), so RequestTask can reach
     * them by the names HttpRequester uses.
     */
    @Override
    public String notifyScreenshot(Context context, Bundle bundle) {
        String rel = context.getString(R.string.api_rtsa_screenshot);
        return notifyScreenshot(context, bundle, rel);
    }

    @Override
    protected boolean openStreaming(Context context, String playerSettings, String api) {

        String apiName = context.getString(R.string.api_rtsa_open_streaming);
        return openStreaming(context, playerSettings, api, apiName, 0);
    }

    @Override
    public boolean recordNewCodec(Context context) {
        String api = context.getString(R.string.api_rtsa_record_codec);
        return recordNewCodec(context, api);
    }

    @Override
    public String setAFKTime(Context context, Bundle bundle) {

        String api = context.getString(R.string.api_rtsa_device_set_afk_time);
        return setAFKTime(context, bundle, api);
    }

    /**
     * The class has no fields, so there is nothing to release.
     */
    @Override
    public void recycle() {

    }

    /**
     * A missing rtsaSignature object aborts with the internal error code and the localized
     * invalid-params text. Absent keys inside it do not throw: optString stores "" and optLong
     * stores 0. The keys rtsaAppid and rtsaCTime are stored as rtsaAppId and ctime.
     */
    @SneakyThrows
    protected void putRtsaSignature(Bundle bundle, JSONObject json) {
        if (json == null) {
            throw new AcsPlayerException(
                CloudAppConst.CLOUD_APP_RET_CODE_INTERNAL_ERROR,
                AppInitializer
                    .getAppContext()
                    .getResources()
                    .getString(R.string.invalid_params));
        }
        bundle.putString("rtsaAppId", json.optString("rtsaAppid"));
        bundle.putString("rtsaRoomId", json.optString("rtsaRoomId"));
        bundle.putString("rtsaUserId", json.optString("rtsaUserId"));
        bundle.putLong("ctime", json.optLong("rtsaCTime"));
        bundle.putString("rtsaToken", json.optString("rtsaToken"));
        // The tracer receives the bundle only after all five signature fields are in place.
        AcsTracer.getInstance().setRtsaInfo(bundle);
        Log2.info("RtsaPlayerRequest", "bundle keys are " + bundle.keySet());
    }
}
