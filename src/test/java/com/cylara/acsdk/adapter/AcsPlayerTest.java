package com.cylara.acsdk.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.utils.AppInitializer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AcsPlayerTest {
    /** Callback events as "status 13", "init 2 1920", "deinit 1"; samples apart as "2:1" (track:subtype). */
    static class Recorder implements AcsPlayer.PlayCallback, AcsPlayer.RecordCallback {
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        final List<String> samples = new CopyOnWriteArrayList<>();

        @Override public void onMediaInit(int slotId, MediaInfo info) { events.add("init " + slotId + " " + info.height); }
        @Override public void onStream(int slotId, StreamSample data) { samples.add(slotId + ":" + data.subtype); }
        @Override public void onFrame(int slotId, FrameSample data) { events.add("frame " + slotId); }
        @Override public void onMediaDeinit(int slotId) { events.add("deinit " + slotId); }
        @Override public void onStatus(int slotId, int slotKind, AcsPlayer.AcsArgs arg) { events.add("status " + arg.code); }
        @Override public void onRecordInit(int slotId, JSONObject creator) { events.add("record init " + slotId); }
        @Override public void onRecordStart(int slotId) { events.add("record start " + slotId); }
        @Override public void onRecordDeinit(int slotId) { events.add("record deinit " + slotId); }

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

    /** The engine as the app starts it: its libraries and classes, the native player. */
    static void startEngine() {
        Context context = RuntimeEnvironment.getApplication();
        AppInitializer.init(context);
        JniNative.loadLibraries(context, null);
        JniNative.initClasses();
        PlayerFeature.selectFeature(0);
    }

    @Before
    public void setUp() {
        startEngine();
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
        assertEquals(List.of("status 13", "status 5", "status 2106", "init 1 0", "init 2 1920", "status 2001", "status 10",
                "status 15", "status 32"), recorder.until("status 32"));
        // then the samples: the video's key frame with its parameter sets (config) first, the audio's config first
        long end = System.currentTimeMillis() + 20000;
        while (!(recorder.samples.contains("1:0") && recorder.samples.contains("2:0")) && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(List.of("2:3", "2:1", "2:0"), recorder.samples.stream().filter(s -> s.startsWith("2")).limit(3).collect(Collectors.toList()));
        assertEquals(List.of("1:3", "1:0"), recorder.samples.stream().filter(s -> s.startsWith("1")).limit(2).collect(Collectors.toList()));
        PlayerFeature.getInstance().quit();
        assertEquals(List.of("deinit 2", "deinit 1", "status 14"), recorder.until("status 14"));
    }

    /** The camera the capture chain opens is started by the engine and ended with the session. */
    @Test
    public void anOpenedCameraRecordsUntilTheSessionEnds() throws Exception {
        Recorder recorder = new Recorder();
        PlayerFeature.getInstance().setPlayCallback(recorder);
        PlayerFeature.getInstance().setRecordCallback(recorder);
        Bundle bundle = new Bundle();
        bundle.putString("address", "phone.example");
        bundle.putInt("aport", 9000);
        PlayerFeature.getInstance().launch(bundle, null);
        recorder.until("status 32");
        assertEquals(0, PlayerFeature.getInstance().openCamera(0, new MediaInfo()));
        assertEquals(List.of("record start 2"), recorder.until("record start 2"));
        PlayerFeature.getInstance().stop(17, null);
        assertEquals(List.of("record deinit 2", "deinit 2", "deinit 1", "status 14"), recorder.until("status 14"));
        PlayerFeature.getInstance().quit();
    }
}
