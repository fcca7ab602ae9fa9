/*
 * Checks how PlayerConfig.applyBundle and PlayerFeature.launch copy bundle values and SDK perf
 * flags into the engine's settings. A flag of -1 leaves the earlier value in place, while a set
 * flag is written through.
 */
package com.cylara.acsdk.adapter;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ixdevia.ixdevia.control.SdkHelper;
import ixdevia.ixdevia.control.SdkSettings;

@RunWith(RobolectricTestRunner.class)
public class PlayerConfigTest {
    @Before
    public void setUp() {
        AcsPlayerTest.startEngine();
    }

    @Test
    public void applyBundleWritesTheSessionAndOnlyTheSetPerfFlags() {
        PlayerConfig.setEnableVideoPerf(3);
        SdkSettings.PerfFlags flags = SdkHelper.getSdkSettings().getPerfFlags();
        // With videoPerf at -1, the 3 set above must survive applyBundle, while audioPerf's 2 is
        // written to enableAudioPerf.
        flags.videoPerf = -1;
        flags.audioPerf = 2;
        Bundle bundle = new Bundle();
        bundle.putInt("vencType", 2);
        bundle.putBoolean("useHEVC", true);
        PlayerConfig.applyBundle(bundle);
        assertEquals(2, PlayerConfig.getVencType());
        // useHEVC decides profile 2's codec: 32 when true, and 31 once it is false.
        assertEquals(32, PlayerFeature.getInstance().readProfile(2).codec);
        assertEquals(3, PlayerConfig.getEnableVideoPerf());
        assertEquals(2, AcsConfigEx.getSetting("enableAudioPerf"));

        bundle.putBoolean("useHEVC", false);
        PlayerConfig.applyBundle(bundle);
        assertEquals(31, PlayerFeature.getInstance().readProfile(2).codec);
    }

    /** Channel 1 takes the camera perf flag and channel 2 the microphone's, each with its default. */
    @Test
    public void launchSetsTheSocketTypesFromTheCameraAndMicrophoneFlags() {
        SdkHelper.getSdkSettings().getCameraConfig().cameraPerf = 3;
        SdkHelper.getSdkSettings().getMicConfig().micPerf = -1;
        Bundle bundle = new Bundle();
        bundle.putString("address", "phone.example");
        bundle.putInt("aport", 9000);
        PlayerFeature.getInstance().launch(bundle, null);
        // The network settings are still readable after quit.
        PlayerFeature.getInstance().quit();
        AcsConfigEx.AcsCfgNetwork network = AcsConfigEx.getNetwork();
        // Camera perf 3 and microphone perf -1 give audio socket type 3 and video socket type 6.
        assertEquals(3, network.audioSockType);
        assertEquals(6, network.videoSockType);
        assertEquals("phone.example", network.address);
    }
}
