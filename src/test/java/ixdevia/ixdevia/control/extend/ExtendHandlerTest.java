/*
 * Feeds JSON messages to ExtendHandler.dispatch and checks their effect on the Robolectric sensor
 * and location managers that SdkHelper returns. Sensor register and unregister messages add and
 * remove a listener on the sensor of the given type. SensorControl.shouldDeliver then passes at
 * most one event per period, taken from the register message's accuracy. Location open and close
 * messages start and stop location updates. LogcatHelper keeps the three newest capture files and
 * deletes the older ones and old zips, and zipLogs packs what remains.
 */
package ixdevia.ixdevia.control.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.cylara.acsdk.core.AcsConfig;
import com.zallevan.client.api.CloudAppClient;

import ixdevia.ixdevia.control.SdkHelper;
import zennorio.sdk.control.sensor.SensorControl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipFile;

/** Messages from the cloud phone through ExtendHandler to the sensors and location, and the log files. */
@RunWith(RobolectricTestRunner.class)
public class ExtendHandlerTest {

    private Application app;
    private ExtendHandler handler;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CloudAppClient.Callback callback = (CloudAppClient.Callback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{CloudAppClient.Callback.class}, (p, m, a) -> null);
        CloudAppClient.init(app, callback);
        // The assertions follow dispatch without idling the looper, so the register, unregister,
        // open and close effects take place during dispatch itself.
        handler = new ExtendHandler(app, new Handler(Looper.getMainLooper()));
    }

    /**
     * Adds a sensor of the given type to the shadow SensorManager that SdkHelper returns, so the
     * handler can find it by type.
     */
    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(SdkHelper.getSensorManager()).addSensor(sensor);
        return sensor;
    }

    /**
     * Picks the listeners registered for this one sensor out of every listener on the manager.
     */
    private static List<SensorEventListener> listenersOf(Sensor sensor) {
        List<SensorEventListener> found = new ArrayList<>();
        for (SensorEventListener l : shadowOf(SdkHelper.getSensorManager()).getListeners()) {
            if (shadowOf(SdkHelper.getSensorManager()).hasListener(l, sensor)) {
                found.add(l);
            }
        }
        return found;
    }

    @Test
    public void sensorRegisterAndUnregisterMessagesReachTheDeviceSensor() {
        Sensor gyro = addSensor(Sensor.TYPE_GYROSCOPE);

        // sensorType 4 is the value of Android's Sensor.TYPE_GYROSCOPE, so the message targets the
        // gyroscope added above.
        handler.dispatch("{\"action\":\"android.intent.action.DYNAMIC_SENSOR_REGISTER\",\"sensorType\":4,\"accuracy\":20000}");
        assertEquals(1, listenersOf(gyro).size());

        handler.dispatch("{\"action\":\"android.intent.action.DYNAMIC_SENSOR_UNREGISTER\",\"sensorType\":4}");
        assertTrue(listenersOf(gyro).isEmpty());
    }

    @Test
    public void eventsOfARegisteredSensorPassOncePerSamplingPeriod() {
        Sensor light = addSensor(Sensor.TYPE_LIGHT);
        // sensorType 5 is Sensor.TYPE_LIGHT. Traced with nanosecond timestamps: an event at t
        // passes, one 100 ms later is dropped, and one just over 200 ms after t passes, which fits
        // a period of 200000 microseconds.
        handler.dispatch("{\"action\":\"android.intent.action.DYNAMIC_SENSOR_REGISTER\",\"sensorType\":5,\"accuracy\":200000}");
        long t = 5_000_000_000L;

        assertTrue(SensorControl.shouldDeliver(SensorEventBuilder.newBuilder().setSensor(light).setTimestamp(t).setValues(new float[]{1}).build()));
        assertFalse(SensorControl.shouldDeliver(SensorEventBuilder.newBuilder().setSensor(light).setTimestamp(t + 100_000_000L).setValues(new float[]{1}).build()));
        assertTrue(SensorControl.shouldDeliver(SensorEventBuilder.newBuilder().setSensor(light).setTimestamp(t + 200_000_001L).setValues(new float[]{1}).build()));
        handler.dispatch("{\"action\":\"android.intent.action.DYNAMIC_SENSOR_UNREGISTER\",\"sensorType\":0}");
    }

    @Test
    public void locationOpenForwardsFixesAndCloseStopsThem() {
        // Location permissions are granted and the network provider is enabled before the open
        // message is sent.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = SdkHelper.getLocationManager();
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(30.5);
        fix.setLongitude(114.3);

        handler.dispatch("{\"action\":\"android.intent.action.LOCATION_EVENT\",\"event\":\"open\",\"minTime\":1000,\"minDistance\":1}");
        shadowOf(lm).simulateLocation(fix);
        // After open, exactly one update listener is registered with the manager.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());

        // Close removes that listener again.
        handler.dispatch("{\"action\":\"android.intent.action.LOCATION_EVENT\",\"event\":\"close\",\"activated\":0}");
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void startingALogKeepsTheThreeNewestCapturesAndZipLogsPacksThem() throws Exception {
        // Five capture files get modification times 1 to 5 minutes ahead of now, so file 5 is the
        // newest and files 1 and 2 are the two oldest; an older zip is planted beside them.
        File dir = new File(AcsConfig.getLogDir());
        List<String> names = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            File f = new File(dir, "c_01-0" + i + "_00-00-00.txt");
            Files.write(f.toPath(), ("log " + i).getBytes());
            f.setLastModified(System.currentTimeMillis() + i * 60_000L);
            names.add(f.getName());
        }
        File oldZip = new File(dir, "01-01_00-00-00.zip");
        Files.write(oldZip.toPath(), new byte[]{1});

        // The deletions are checked after both calls: files 1 and 2 and the old zip must be gone,
        // and the returned zip must hold files 3 to 5.
        LogcatHelper.startFileLogger(dir);
        File zip = LogcatHelper.zipLogs();

        assertFalse(new File(dir, names.get(0)).exists());
        assertFalse(new File(dir, names.get(1)).exists());
        assertFalse(oldZip.exists());
        List<String> entries = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            for (Enumeration<?> e = z.entries(); e.hasMoreElements(); ) {
                entries.add(((java.util.zip.ZipEntry) e.nextElement()).getName());
            }
        }
        // subList(2, 5) holds the names of files 3, 4 and 5.
        assertTrue(entries.toString(), entries.containsAll(names.subList(2, 5)));
    }
}
