/*
 * Fills each player-request operation with the rtsa client-token variant of its API path, read
 * from string resources, and passes it to the inherited overload that takes the path; request
 * building, sending and parsing all stay in the base classes. autoStream stamps startTime before
 * delegating. notifyScreenshot can refresh the auth token through the shared requestBundle first
 * and copy the new credentials into the event bundle. Unlike the Acs counterpart, it overrides no
 * control or kick operations, and recycle does nothing.
 */
package com.zallevan.client.request;

import android.content.Context;
import android.os.Bundle;

import com.zallevan.client.utils.Utils;
import com.cylara.utils.Log2;
import com.sq.sdk.zennorio.R;

class RtsaClientTokenPlayerRequest extends RtsaPlayerRequest {
    @Override
    public void join(Context context) {
        join(context, context.getString(R.string.api_client_token_rtsa_join));
    }

    @Override
    public void autoStream(Context context) {
        // startTime is set before the delegated call, so it marks when autoStream was entered, not
        // when the request returns.
        startTime = System.currentTimeMillis();
        Log2.info("RtsaClientTokenPlayerRequest", "autoStream start  = " + startTime);
        autoStream(context, context.getString(R.string.api_client_token_rtsa_start), 0);
    }
    @Override
    protected boolean downloadProfile(Context context, String userID) {
        return downloadProfile(context, userID, context.getString(R.string.api_client_token_rtsa_get_profile));
    }

    @Override
    public boolean recordNewCodec(Context context) {
        return recordNewCodec(context, context.getString(R.string.api_client_token_rtsa_record_codec));
    }

    @Override
    protected boolean openStreaming(Context context, String userID, String deviceID) {
        return openStreaming(context, userID, deviceID, context.getString(R.string.api_client_token_rtsa_open_streaming), 0);
    }

    @Override
    protected void getAsyncAutoStreamResult(Context context, Bundle request, String streamType, int flag) {
        getAsyncAutoStreamResult(context, request, streamType, context.getString(R.string.api_client_token_rtsa_device_get_asyn_autostream), flag);
    }


    @Override
    public void recycle() {
    }

    @Override
    public String setAFKTime(Context context, Bundle request) {
        return setAFKTime(context, request, context.getString(R.string.api_client_token_rtsa_device_set_afk_time));
    }

    @Override
    public boolean getBackupSate(Context context, String deviceID, Bundle param) {
        return getBackupSate(context, deviceID, param, context.getString(R.string.api_client_token_rtsa_state_query), 0);
    }

    @Override
    public String notifyScreenshot(Context context,  Bundle eventBundle) {
        // The token is refreshed only when the event bundle asks for auth-token use; otherwise the
        // event goes out with its own credentials.
        if (Utils.isUseAuthToken(eventBundle)) {
            try {
                // The current token is kept as originalAccessToken in requestBundle before
                // getAuthToken(context) is called. The accessToken and secretKey then found in
                // requestBundle are copied into eventBundle.
                requestBundle.putString("originalAccessToken", eventBundle.getString("accessToken"));
                getAuthToken(context);
                eventBundle.putString("accessToken", requestBundle.getString("accessToken"));
                eventBundle.putString("secretKey", requestBundle.getString("secretKey"));
            } catch (Exception e) {
                Log2.info("RtsaClientTokenPlayerRequest", "notifyScreenshot exception");
                e.printStackTrace();
                // Any failure while refreshing skips the screenshot request and returns null, so
                // callers must handle a null result.
                return null;
            }
        }
        return notifyScreenshot(context, eventBundle, context.getString(R.string.api_client_token_rtsa_screenshot));
    }

    @Override
    public String getObsTmpUrl(Context context, String pkgName) {
        return super.getObsTmpUrl(context, context.getString(R.string.api_client_token_rtsa_get_osb_tmp_url), pkgName, 0);
    }

    @Override
    public String installApk(Context context, String obsFilePath) {
        return super.installApk(context, context.getString(R.string.api_client_token_rtsa_install_apk), obsFilePath);
    }

    @Override
    public String reboot(Context context, String deviceId) {
        // Uses the same non-rtsa reboot path as AcsClientTokenPlayerRequest.
        return super.reboot(context, context.getString(R.string.api_client_token_reboot));
    }

    @Override
    public String getPlayerLicenseVerify(Context context, Bundle eventBundle) {
        // Swaps in the rtsa reconnect path; IRequestV2 then signs fkMemberId, pkg and token and
        // returns the response's data object as text.
        return super.getPlayerLicenseVerify(context, context.getString(R.string.api_rtsa_check_token_reconnect), eventBundle);
    }

    @Override
    public String getProfileLastCodec(Context context, String profileName) {
        return getProfileLastCodec(context, profileName, context.getString(R.string.api_client_token_rtsa_last_profile_codec));
    }

    @Override
    public String getDownloadUrl(Context context, Bundle request) {
        return getDownloadUrl(context, context.getString(R.string.api_client_token_rtsa_download_backup_files), request);
    }
    @Override
    public boolean checkSupportDecOptimization(Context context) {
        return checkSupportDecOptimization(context, context.getString(R.string.api_client_token_rtsa_device_check_support_dec_optimization));
    }
    @Override
    public boolean batchStorage(Context context, String streamType, Bundle request) {
        return batchStorage(context, streamType, context.getString(R.string.api_client_token_rtsa_batchStorage), request);
    }
}
