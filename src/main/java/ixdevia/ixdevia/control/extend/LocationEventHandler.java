/*
 * Callback for the location event action: passes the complete JSON message to
 * SensorControl.startLocation without reading any field itself.
 */
package ixdevia.ixdevia.control.extend;

import com.cylara.acsdk.media.DataCallback;

import org.json.JSONObject;

import zennorio.sdk.control.sensor.SensorControl;

class LocationEventHandler implements DataCallback<JSONObject> {
    final ExtendHandler owner;

    LocationEventHandler(ExtendHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onData(JSONObject param) {
        SensorControl.startLocation(param);
    }
}
