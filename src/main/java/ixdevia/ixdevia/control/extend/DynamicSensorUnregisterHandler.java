/*
 * Callback for the dynamic sensor unregister action: passes the complete incoming JSON message to
 * SensorControl.unregisterSensor without reading any field itself.
 */
package ixdevia.ixdevia.control.extend;

import com.cylara.acsdk.media.DataCallback;

import org.json.JSONObject;

import zennorio.sdk.control.sensor.SensorControl;

class DynamicSensorUnregisterHandler implements DataCallback<JSONObject> {
    final ExtendHandler owner;

    DynamicSensorUnregisterHandler(ExtendHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onData(JSONObject param) {
        SensorControl.unregisterSensor(param);
    }
}
