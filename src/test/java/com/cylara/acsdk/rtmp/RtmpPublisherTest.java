package com.cylara.acsdk.rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.utils.ILog;
import com.cylara.utils.Logger;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * RTMP push of encoded camera samples, and the per-connection send gate it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class RtmpPublisherTest {
    private static final String URL = "rtmp://127.0.0.1/live/camera";
    private final List<String> rtmpLog = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void loadEngine() {
        System.loadLibrary("acsplayer");
    }

    @After
    public void restoreLogger() {
        Logger.setLogger(null);
    }

    private static StreamSample videoSample(int subtype, int... data) {
        StreamSample s = new StreamSample();
        s.trackId = 2;
        s.subtype = subtype;
        s.data = ByteBuffer.allocateDirect(data.length);
        for (int b : data) s.data.put((byte) b);
        s.data.flip();
        s.perf.ticks[2] = Clock.now();
        return s;
    }

    @Test
    public void pushesConfigBeforeTheKeyFrameOnEachConnectionAndAgainAfterAPause() throws Exception {
        Logger.setLogger(new ILog() {
            public void debug(String tag, String message) { }
            public void info(String tag, String message) { if (tag.equals("RTMP")) rtmpLog.add(message); }
            public void warn(String tag, String message) { if (tag.equals("RTMP")) rtmpLog.add(message); }
            public void error(String tag, String message) { }
        });
        LinkedBlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        RtmpPublisher publisher = new RtmpPublisher() {
            @Override
            protected void onConnStateChanged(String url, int state, String reason) {
                states.add(state);
            }
        };
        Bundle params = new Bundle();
        params.putString("rtmp_push_url", URL);
        params.putInt("trackIds", 2);
        publisher.open(params);
        publisher.start();
        // SPS and PPS behind start codes, then an IDR slice.
        assertTrue(publisher.process(videoSample(3, 0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, 0, 0, 0, 1, 0x68, 0xce)));
        assertTrue(publisher.process(videoSample(1, 0, 0, 0, 1, 0x65, 0x88, 0x40)));

        Integer state;
        while ((state = states.poll(20, TimeUnit.SECONDS)) != null && state != 5) { }
        assertEquals(Integer.valueOf(5), state); // PUSHING
        awaitKeyFrameWritten();
        int config = indexOf("write cfgFrame"), key = indexOf("write keyFrame");
        assertTrue(rtmpLog.toString(), config >= 0 && key > config);
        assertTrue(rtmpLog.stream().noneMatch(l -> l.contains("not found")));

        // A pause closes the connection (setEnabled takes the paused flag); after the resume the
        // next key frame opens it again, config first.
        states.clear();
        publisher.setEnabled(true);
        publisher.setEnabled(false);
        rtmpLog.clear();
        long end = System.currentTimeMillis() + 20000;
        do {
            publisher.process(videoSample(1, 0, 0, 0, 1, 0x65, 0x88, 0x40));
            state = states.poll(200, TimeUnit.MILLISECONDS);
        } while (!Integer.valueOf(5).equals(state) && System.currentTimeMillis() < end);
        assertEquals(Integer.valueOf(5), state);
        awaitKeyFrameWritten();
        publisher.interrupt();
        publisher.quit();
        config = indexOf("write cfgFrame");
        key = indexOf("write keyFrame");
        assertTrue(rtmpLog.toString(), config >= 0 && key > config);
    }

    private void awaitKeyFrameWritten() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (rtmpLog.stream().noneMatch(l -> l.contains("write keyFrame")) && System.currentTimeMillis() < end) {
            // the publisher's send loop re-posts itself on the (paused) Android clock
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private int indexOf(String text) {
        for (int i = 0; i < rtmpLog.size(); i++) {
            if (rtmpLog.get(i).contains(text)) return i;
        }
        return -1;
    }

    private static RTMP.Packet packet(int type, int frameType) {
        RTMP.Packet p = new RTMP.Packet(16);
        p.m_packetType = (byte) type;
        p.frameType = frameType;
        p.m_nBodySize = 4;
        return p;
    }

    @Test
    public void connectionTakesMediaOnlyAfterItsConfigAndKeyFrame() {
        RTMP rtmp = new RTMP(URL);
        assertTrue(rtmp.resetAndConnect(200, true));
        assertFalse(rtmp.writePacket(packet(9, 0)));   // video before its config
        assertTrue(rtmp.writePacket(packet(9, 3)));
        assertTrue(rtmp.writePacket(packet(9, 3)));    // a repeated config is dropped as sent
        assertFalse(rtmp.writePacket(packet(9, 0)));   // inter frame before a key frame
        assertTrue(rtmp.writePacket(packet(9, 1)));
        assertTrue(rtmp.writePacket(packet(9, 0)));
        assertFalse(rtmp.writePacket(packet(8, 0)));   // audio has no config yet
        assertTrue(rtmp.resetAndConnect(200, true));   // a reconnect needs both again
        assertFalse(rtmp.writePacket(packet(9, 0)));
        rtmp.close();
        assertFalse(rtmp.isConnected());
    }
}
