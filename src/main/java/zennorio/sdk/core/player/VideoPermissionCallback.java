package zennorio.sdk.core.player;

import org.json.JSONObject;

/**
 * Opens the camera capture again once the permission is granted, as AudioPermissionCallback does
 * for the microphone.
 */
class VideoPermissionCallback extends AudioPermissionCallback {

    VideoPermissionCallback(PlayerDaemon owner, int feature, JSONObject appParams) {
        super(owner, feature, appParams);
    }
}
