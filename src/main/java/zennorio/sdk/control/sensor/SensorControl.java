/*
 * Registers hardware sensors with the system and feeds location updates, all into one shared
 * AcsInputEx listener. registerSensor and unregisterSensor read a sensor type from JSON and call
 * the synchronized startSensor and stopSensor. Their sensorDelays entries serve both as the
 * registered marker and as the period shouldDeliver uses to thin events. The enabled flag gates
 * new registrations and pausing, but not unregistering. Location requests go to a single
 * LocationControl with the same listener, and stopAll tears both down.
 */
package zennorio.sdk.control.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import ixdevia.ixdevia.control.SdkHelper;

public final class SensorControl {
    private static final AcsInputEx eventListener;
    /**
     * Per sensor type, the event timestamp in nanoseconds that the next delivered event must
     * exceed. Each entry starts at 0.
     */
    private static final long[] nextDeliveryTimes;
    private static final LocationControl locationControl;
    // Per sensor type: registered sampling period in microseconds, 0 when not registered.
    private static final int[] sensorDelays;
    private static boolean enabled = false;

    static {
        sensorDelays = new int[64];
        nextDeliveryTimes = new long[sensorDelays.length];
        eventListener = new AcsInputEx();
        locationControl = new LocationControl();
    }

    // Throttles events of each sensor type to its registered sampling period.
    public static boolean shouldDeliver(SensorEvent event) {
        // The type indexes the arrays directly, so it must be below 64, the range startSensor
        // accepts.
        int type = event.sensor.getType();
        long timestamp = event.timestamp;
        // Example: a 200000 µs period gives a 200000000 ns gap. An event at 1000000000 passes and
        // sets the next bound to 1200000000, and events up to that time are dropped. A type with
        // period 0 passes any event later than the last one delivered.
        if (timestamp > nextDeliveryTimes[type]) {
            nextDeliveryTimes[type] = sensorDelays[type] * 1000L + timestamp;
            return true;
        }
        return false;
    }

    public static void setPaused(boolean paused) {
        // A no-op while disabled.
        if (enabled) {
            eventListener.setPaused(paused);
        }
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static void registerSensor(JSONObject config) {
        try {
            int sensorType = config.getInt("sensorType");
            // An absent "accuracy" gives 200000 µs, the rate Android uses for SENSOR_DELAY_NORMAL.
            int samplingPeriodUs = config.optInt("accuracy", 200000);
            startSensor(sensorType, samplingPeriodUs);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public static void unregisterSensor(JSONObject config) {
        try {
            int sensorType = config.getInt("sensorType");
            // A type of 0 or below means every sensor.
            if (sensorType > 0) {
                stopSensor(sensorType);
            } else {
                unregisterAll();
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    private static boolean isTrackedType(int sensorType) {
        return sensorType >= 0 && sensorType < sensorDelays.length;
    }

    private static synchronized void startSensor(int sensorType, int samplingPeriodUs) {
        if (!isTrackedType(sensorType)) {
            Logger.warn("SensorControl", "[SensorControl.register] unsupported sensor=" + sensorType);
            return;
        }
        // Registers only while enabled and when the type is not yet registered, so a second
        // register with a different period is ignored until the type is stopped. Without a default
        // sensor, only a warning is logged and nothing is stored.
        if (enabled && sensorDelays[sensorType] == 0) {
            SensorManager systemService = SdkHelper.getSensorManager();
            Sensor sensor = systemService.getDefaultSensor(sensorType);
            if (sensor != null) {
                Logger.info("SensorControl", "[SensorControl.register] sensor=" + sensorType + "," + samplingPeriodUs);
                // Stored in µs; converted to ns when throttling.
                sensorDelays[sensorType] = samplingPeriodUs;
                systemService.registerListener(eventListener, sensor, samplingPeriodUs);
                return;
            }
            Logger.warn("SensorControl", "getDefaultSensor(" + sensorType + ") = " + sensor);
        }
    }

    private static synchronized void stopSensor(int sensorType) {
        if (!isTrackedType(sensorType)) {
            Logger.warn("SensorControl", "[SensorControl.unregister] unsupported sensor=" + sensorType);
            return;
        }
        // Runs whether or not enabled, and clears the slot even when no default sensor exists.
        if (sensorDelays[sensorType] > 0) {
            SensorManager systemService = SdkHelper.getSensorManager();
            Sensor sensor = systemService.getDefaultSensor(sensorType);
            if (sensor != null) {
                systemService.unregisterListener(eventListener, sensor);
                Logger.info("SensorControl", "[SensorControl.unregister] sensor=" + sensorType);
            }
            sensorDelays[sensorType] = 0;
        }
    }

    private static synchronized void unregisterAll() {
        // Unregistering does not check enabled, so listeners are released even while disabled.
        SensorManager systemService = SdkHelper.getSensorManager();
        systemService.unregisterListener(eventListener);
        // Clearing every slot lets later registrations for any type go through again.
        int i = 0;
        while (true) {
            if (i >= sensorDelays.length) {
                break;
            }
            sensorDelays[i] = 0;
            i++;
        }
        Logger.info("SensorControl", "SensorControl.unregisterAll()");
    }

    public static void startLocation(JSONObject config) {
        locationControl.startUpdates(config, eventListener);
    }

    public static void notifyLocation() {
        locationControl.notifyCurrentLocation(eventListener);
    }

    /**
     * Stops sensors first, then location, which stops only if updates had been requested.
     */
    public static void stopAll() {
        unregisterAll();
        locationControl.stopUpdates(eventListener);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
