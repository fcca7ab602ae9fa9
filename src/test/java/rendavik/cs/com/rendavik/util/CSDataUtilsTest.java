/*
 * Reports one activation through CSDataUtils.active, reads the form GameBox stored under the imei
 * and game id, then waits for the data_active preference to become true. A second call with
 * another imei, made after that flag is set, sends no report, which is what once per install means
 * here.
 */
package rendavik.cs.com.rendavik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import stub.GameBox;

/** The device activation report, against the stand-in game-box server. */
@RunWith(RobolectricTestRunner.class)
public class CSDataUtilsTest {

    @Test
    public void activationIsSignedAndReportedOncePerInstall() throws Exception {
        GameBox.start();
        Application app = RuntimeEnvironment.getApplication();
        CSDataUtils.active(app, "5201", "860000000000011", "box_official", "oaid-11");
        // GameBox keys each activation as imei, a slash and the game id, for example
        // "860000000000011/5201".
        for (long end = System.currentTimeMillis() + 30000; !GameBox.ACTIVATIONS.containsKey("860000000000011/5201") && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        // The server takes the report only with the MD5 signature of key, game, imei, referer and time.
        Map<String, String> form = GameBox.ACTIVATIONS.get("860000000000011/5201");
        assertEquals("oaid-11", form.get("devices_oaid"));
        assertEquals("3", form.get("platform"));
        // The flag is written after the answer comes back, so each 50 ms round also idles the main
        // looper in case that write is posted there.
        for (long end = System.currentTimeMillis() + 30000; !(Boolean) SharedPreferenceUtil.getPreference(app, "data_active", false) && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue((Boolean) SharedPreferenceUtil.getPreference(app, "data_active", false));

        CSDataUtils.active(app, "5201", "860000000000012", "box_official", "oaid-12");
        // No condition can show that a request never came, so a fixed one-second wait precedes the
        // check that nothing arrived under the new key.
        Thread.sleep(1000);
        assertTrue(!GameBox.ACTIVATIONS.containsKey("860000000000012/5201"));
    }
}
