/*
 * Carries one location request across an asynchronous permission prompt.
 * LocationControl.startUpdates creates it with the request's config and listener, and onGranted
 * replays that request through applyUpdate.
 */
package zennorio.sdk.control.sensor;

import android.location.LocationListener;

import com.cylara.acsdk.widget.PermissionCallback;
import com.cylara.utils.Logger;

import org.json.JSONObject;

class LocationCallback implements PermissionCallback {
    final JSONObject config;
    final LocationListener listener;
    final LocationControl owner;

    LocationCallback(LocationControl owner, JSONObject config, LocationListener listener) {
        this.owner = owner;
        this.config = config;
        this.listener = listener;
    }

    /**
     * A denial drops the request silently, and the listener gets no callback.
     */
    @Override
    public void onDenied(String[] permissions) {
    }

    @Override
    public void onGranted(String[] permissions) {
        // Exceptions from applyUpdate, including the JSONException it rethrows unchecked, are
        // logged here and not thrown to the caller of the permission callback.
        try {
            this.owner.applyUpdate(this.config, this.listener);
        } catch (Exception e) {
            Logger.error("LocationControl", e.toString());
            e.printStackTrace();
        }
    }
}
