/*
 * Callback for the dynamic sensor register action: hands the whole incoming JSON message to
 * SensorControl.registerSensor without reading any field itself.
 */
package ixdevia.ixdevia.control.extend;

import com.cylara.acsdk.media.DataCallback;

import org.json.JSONObject;

import zennorio.sdk.control.sensor.SensorControl;

class DynamicSensorRegisterHandler implements DataCallback<JSONObject> {
    final ExtendHandler owner;

    DynamicSensorRegisterHandler(ExtendHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onData(JSONObject param) {
        SensorControl.registerSensor(param);
    }
}
