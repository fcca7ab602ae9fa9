package zennorio.sdk.core.player;

import com.cylara.acsdk.widget.PermissionCallback;

import org.json.JSONObject;

/**
 * Opens the capture of its feature (the microphone; the camera for VideoPermissionCallback) again
 * once the permission is granted. A denial leaves it closed.
 */
class AudioPermissionCallback implements PermissionCallback {
    final PlayerDaemon owner;
    final int feature;
    final JSONObject appParams;

    AudioPermissionCallback(PlayerDaemon owner, int feature, JSONObject appParams) {
        this.owner = owner;
        this.feature = feature;
        this.appParams = appParams;
    }

    @Override
    public void onGranted(String[] permissions) {
        owner.onRecordInit(feature, appParams);
    }

    @Override
    public void onDenied(String[] permissions) {
    }
}
