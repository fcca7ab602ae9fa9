package com.cylara.acsdk.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cylara.utils.BSLog;
import com.cylara.utils.ILog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ixdevia.ixdevia.control.SdkHelper;

@RunWith(RobolectricTestRunner.class)
public class AcsInputExTest {
    /** The input lines the engine logs through BSLog. */
    static final List<String> received = new CopyOnWriteArrayList<>();

    static class EngineLog implements ILog {
        private void add(String message) {
            if (message.matches("(key|touch|text|input|sensor) .*"))
                received.add(message);
        }
        @Override public void debug(String tag, String message) { add(message); }
        @Override public void info(String tag, String message) { add(message); }
        @Override public void warn(String tag, String message) { add(message); }
        @Override public void error(String tag, String message) { add(message); }
    }

    @Before
    public void setUp() {
        AcsPlayerTest.startEngine();
        BSLog.setup(new EngineLog());
        BSLog.setLevel(Log.INFO);
        AcsInputEx.setControllable(true);
        received.clear();
    }

    @Test
    public void keysTouchesAndTextReachTheEngine() {
        AcsInputEx.sendKeyToBoth(KeyEvent.KEYCODE_BACK);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 500, 0);
        assertTrue(new AcsInputEx().onTouch(null, down));
        AcsInputEx.handleInputText("hi");
        AcsInputEx.sendInputEvent(new byte[8], 8);
        assertEquals(List.of("key action 0, code 4, meta 0", "key action 1, code 4, meta 0",
                "touch action 0, 1 fingers, first at (100.000, 500.000)", "text \"hi\"", "input 8 bytes"), received);
    }

    @Test
    public void nothingReachesTheEngineWhileNotControllable() {
        AcsInputEx.setControllable(false);
        AcsInputEx.sendKeyToBoth(KeyEvent.KEYCODE_HOME);
        AcsInputEx.handleInputText("hi");
        AcsInputEx.sendInputEvent(new byte[8], 8);
        assertTrue(received.isEmpty());
    }

    @Test
    public void cellInfoNeedsSixValuesAndLocationGoesAsSensor100() {
        AcsInputEx.handleCellInfo(1, new float[5]);
        AcsInputEx.handleCellInfo(1, new float[]{1, 460, 0, 4120, 30321, 0});
        Location location = new Location("gps");
        location.setLatitude(31.2);
        location.setLongitude(121.5);
        new AcsInputEx().onLocationChanged(location);
        assertEquals(List.of("sensor type 101, 6 values", "sensor type 100, 6 values"), received.subList(0, 2));
    }

    @Test
    public void aLocationStillReportsTheCellWhenThePhoneListsNoCells() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowTelephonyManager phone = shadowOf(SdkHelper.getTelephonyManager());
        phone.setNetworkOperator("46000");
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // no legacy cell location and no cell list, as newer devices often answer
        phone.setCellLocation(null);
        phone.setAllCellInfo(null);
        Location location = new Location("gps");
        new AcsInputEx().onLocationChanged(location);
        assertEquals(List.of("sensor type 100, 6 values", "sensor type 101, 6 values"), received);
    }
}
