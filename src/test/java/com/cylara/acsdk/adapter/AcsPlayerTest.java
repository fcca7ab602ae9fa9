package com.cylara.acsdk.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.utils.AppInitializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AcsPlayerTest {
    /** Callback events as "status 13", "init 2 1920", "deinit 1". */
    static class Recorder implements AcsPlayer.PlayCallback {
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

        @Override public void onMediaInit(int slotId, MediaInfo info) { events.add("init " + slotId + " " + info.height); }
        @Override public void onStream(int slotId, StreamSample data) { events.add("stream " + slotId); }
        @Override public void onFrame(int slotId, FrameSample data) { events.add("frame " + slotId); }
        @Override public void onMediaDeinit(int slotId) { events.add("deinit " + slotId); }
        @Override public void onStatus(int slotId, int slotKind, AcsPlayer.AcsArgs arg) { events.add("status " + arg.code); }

        List<String> until(String last) throws InterruptedException {
            List<String> seen = new ArrayList<>();
            String e;
            do {
                e = events.poll(20, TimeUnit.SECONDS);
                seen.add(e);
            } while (e != null && !e.equals(last));
            return seen;
        }
    }

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        AppInitializer.init(context);
        JniNative.loadLibraries(context, null);
        AcsPlayer.initClasses();
        PlayerFeature.selectFeature(0);
        PlayerFeature.initAll();
    }

    @Test
    public void launchReportsTheSessionUntilQuit() throws Exception {
        Recorder recorder = new Recorder();
        PlayerFeature.getInstance().setPlayCallback(recorder);
        Bundle bundle = new Bundle();
        bundle.putString("address", "phone.example");
        bundle.putInt("aport", 9000);
        bundle.putString("userId", "u1");
        assertTrue(PlayerFeature.getInstance().launch(bundle, null));
        assertEquals(List.of("status 13", "status 5", "init 1 0", "init 2 1920", "status 2001", "status 10",
                "status 15", "status 32"), recorder.until("status 32"));
        PlayerFeature.getInstance().quit();
        assertEquals(List.of("deinit 2", "deinit 1", "status 14"), recorder.until("status 14"));
    }
}
