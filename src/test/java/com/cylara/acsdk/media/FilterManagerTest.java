/*
 * Builds FilterManager chains from numeric feature codes and drives them the way the player does:
 * set callbacks, open a chain with the stream's Bundle, start it, then feed StreamSample objects
 * through process. Decoding goes through Robolectric's ShadowMediaCodec with small codec lambdas,
 * and audio output is captured with a ShadowAudioTrack listener, so assertions can check the exact
 * bytes that reach a codec or the audio track. Chain 1 carries audio and chain 2 carries video or
 * camera. The engine has to be started before any chain is built. After each test both chains are
 * interrupted and quit and the registered codecs are cleared.
 */
package com.cylara.acsdk.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.cylara.acsdk.adapter.JniNative;
import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.widget.PermissionCallback;
import com.cylara.utils.AppInitializer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import zennorio.sdk.core.player.PlayerListener;
import zennorio.sdk.core.player.ZegoStreamListener;

/**
 * The chains FilterManager builds for the player, driven as PlayerDaemon drives them: feature code,
 * callbacks, open with the stream's bundle, then samples.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The manager under test; stopChains tears down both of its chains after every test.
     */
    private final FilterManager chains = new FilterManager();

    /** The engine as the app starts it before it builds any chain. */
    static void startEngine(Context context) {
        // Same start-up as AcsPlayerTest.startEngine plus PlayerFeature.initAll, taking the
        // context as a parameter.
        AppInitializer.init(context);
        JniNative.loadLibraries(context, null);
        JniNative.initClasses();
        PlayerFeature.selectFeature(0);
        PlayerFeature.initAll();
    }

    @Before
    public void setUp() {
        startEngine(context);
    }

    @After
    public void stopChains() {
        // Both chains are interrupted and then quit, even when a test built only one of them.
        chains.interrupt(1);
        chains.interrupt(2);
        chains.quit(1);
        chains.quit(2);
        // Without this, decoders registered by one test would remain registered for the next.
        ShadowMediaCodec.clearCodecs();
    }

    /**
     * Each int is narrowed to a byte, so 0x90 is stored as a negative byte value.
     */
    private static StreamSample sample(int track, int subtype, int... data) {
        StreamSample s = new StreamSample();
        s.trackId = track;
        s.subtype = subtype;
        // A direct buffer, because the native decoder path refuses heap buffers, as
        // handsAudioToTheEnginesJniAndAmlogicPlayers checks.
        s.data = ByteBuffer.allocateDirect(data.length);
        for (int b : data) s.data.put((byte) b);
        // flip sets the limit to the bytes written and the position to 0, so consumers read
        // exactly data.length bytes.
        s.data.flip();
        return s;
    }

    private static PlayerListener renderingListener(BlockingQueue<Boolean> rendering) {
        return new PlayerListener() {
            // Only rendering changes are recorded; the video tests expect false and then true.
            public void onRendering(boolean r) { rendering.add(r); }
            public void onInitialized() { }
            public void onFirstFrame() { }
            public void onTerminated() { }
            public void onError(int code, String msg) { }
            public void onDisplayChanged(int orientation) { }
            public void onStreamSample(int feature, StreamSample sample) { }
            public void requestPermissions(PermissionCallback callback, String... permissions) { }
        };
    }

    @Test
    public void featureCodesChooseTheChainsAndAreKept() {
        // Defaults: 100 and 101 play audio and video, 200 and 201 record audio and camera.
        assertEquals(100, FilterManager.getAudioPlayFeature());
        assertEquals(101, FilterManager.getVideoPlayFeature());
        assertEquals(200, FilterManager.getAudioRecordFeature());
        assertEquals(201, FilterManager.getCameraRecordFeature());
        // These setters are static, so new FilterManager instances created afterwards, in this
        // test or any later one in the same JVM, see 105, 205 and 204.
        FilterManager.setAudioPlayFeature(105);
        FilterManager.setAudioRecordFeature(205);
        FilterManager.setCameraRecordFeature(204);

        FilterManager play = new FilterManager();
        play.createFilters(FilterManager.getAudioPlayFeature());
        play.createFilters(107);
        // describeChain lists each filter's name prefixed by "->"; here feature 105 gives the
        // decoder and the audio track player on chain 1.
        assertEquals("->JniDecoder->AudioTrackPlayer", play.describeChain(1));
        assertEquals("->GLTextureViewPlayer->TextureViewInput", play.describeChain(2));
        FilterManager record = new FilterManager();
        record.createFilters(FilterManager.getAudioRecordFeature());
        record.createFilters(FilterManager.getCameraRecordFeature());
        assertEquals("->MicrophoneRecorder2->JniEncoder->CaptureSource", record.describeChain(1));
        assertEquals("->CameraRecorder->AlternateCaptureSource->CameraViewInput", record.describeChain(2));
        // clearChain empties chain 2 so that feature 301 can build a new chain there, an encoder
        // feeding an RTMP publish filter.
        record.clearChain(2);
        record.createFilters(301);
        assertEquals("->MCVideoEncoder->RtmpPublishFilter", record.describeChain(2));
    }

    @Test
    public void playsAacOnTheAudioTrack() throws Exception {
        // The test's decoder turns each AAC frame (0x21 ...) into four PCM bytes of its second byte.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(64, 64,
                (in, out) -> { if (in.get(0) == 0x21) { byte b = in.get(1); out.put(new byte[]{b, b, b, b}); } }));
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Collects every PCM buffer written to an AudioTrack, in order.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));

        chains.createFilters(100);
        Bundle stream = new Bundle();
        stream.putString("mime", MediaFormat.MIMETYPE_AUDIO_AAC);
        stream.putInt("sampleRate", 48000);
        stream.putInt("channels", 2);
        chains.openChain(1, stream);
        chains.startChain(1);
        // The config bytes do not start with 0x21, so the decoder emits nothing for them; the two
        // frames give 5,5,5,5 and 6,6,6,6, eight bytes in all.
        assertTrue(chains.process(1, sample(1, 3, 0x11, 0x90)));   // AudioSpecificConfig
        assertTrue(chains.process(1, sample(1, 1, 0x21, 0x05)));
        assertTrue(chains.process(1, sample(1, 0, 0x21, 0x06)));

        long end = System.currentTimeMillis() + 20000;
        while (played.size() < 8 && System.currentTimeMillis() < end) Thread.sleep(20);
        assertArrayEquals(new byte[]{5, 5, 5, 5, 6, 6, 6, 6}, played.toByteArray());
    }

    @Test
    public void decodesVideoForTheBoundSurfaceView() throws Exception {
        BlockingQueue<byte[]> decoded = new LinkedBlockingQueue<>();
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(256, 256,
                (in, out) -> { byte[] b = new byte[in.remaining()]; in.get(b); decoded.add(b); out.put(b); }));
        BlockingQueue<Boolean> rendering = new LinkedBlockingQueue<>();
        chains.createFilters(101);
        chains.setPlayCallback(2, renderingListener(rendering));
        chains.bindVideoView(new SurfaceView(context));
        Bundle stream = new Bundle();
        stream.putString("mime", MediaFormat.MIMETYPE_VIDEO_AVC);
        stream.putInt("width", 1280);
        stream.putInt("height", 720);
        stream.putInt("orientation", 2);
        chains.openChain(2, stream);
        chains.startChain(2);
        // The config sample holds two H.264 NAL units after 00 00 00 01 start codes, with header
        // bytes 0x67 and 0x68; the next sample is a single 0x65 NAL.
        assertTrue(chains.process(2, sample(2, 3, 0, 0, 0, 1, 0x67, 0, 0, 0, 1, 0x68)));
        assertTrue(chains.process(2, sample(2, 1, 0, 0, 0, 1, 0x65, 0x77)));

        assertEquals(Boolean.FALSE, rendering.poll(20, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, rendering.poll(20, TimeUnit.SECONDS));
        // The frame must reach the decoder as one six-byte buffer, with its NAL header at index 4
        // after the four-byte start code.
        assertTrue(decoded.stream().anyMatch(b -> b.length == 6 && b[4] == 0x65));
    }

    @Test
    public void drawsVideoThroughTheGlRendererInSyncMode() throws Exception {
        // A decoder that renders to a surface reports the opaque surface color format.
        BlockingQueue<Integer> decoded = new LinkedBlockingQueue<>();
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_HEVC, new ShadowMediaCodec.CodecConfig(256, 256,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    public void process(ByteBuffer in, ByteBuffer out) {
                        decoded.add(in.remaining());
                        out.put(in);
                    }

                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        // Written into the format passed to configure, so the codec's output
                        // format reports surface output.
                        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                    }
                }));
        BlockingQueue<Boolean> rendering = new LinkedBlockingQueue<>();
        chains.createFilters(107);
        chains.setPlayCallback(2, renderingListener(rendering));
        chains.bindVideoView(new TextureView(context));
        Bundle stream = new Bundle();
        stream.putString("mime", MediaFormat.MIMETYPE_VIDEO_HEVC);
        stream.putInt("width", 1280);
        stream.putInt("height", 720);
        // The stream asks for synchronous MediaCodec use, and the GL path must still render.
        stream.putBoolean("mediaCodecForceSyncMode", true);
        chains.openChain(2, stream);
        chains.startChain(2);
        // HEVC headers: 0x40 0x01 is NAL type 32, and 0x26 0x01 is type 19; the frame with its
        // start code is 4 + 3 = 7 bytes, the size the decoder must record.
        assertTrue(chains.process(2, sample(2, 3, 0, 0, 0, 1, 0x40, 0x01)));
        assertTrue(chains.process(2, sample(2, 1, 0, 0, 0, 1, 0x26, 0x01, 0x77)));

        assertEquals(Boolean.FALSE, rendering.poll(20, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, rendering.poll(20, TimeUnit.SECONDS));
        assertTrue(decoded.contains(7));
    }

    @Test
    public void handsAudioToTheEnginesJniAndAmlogicPlayers() {
        Bundle stream = new Bundle();
        // This stream names its codec by number rather than by a mime string.
        stream.putInt("codec", 62);
        stream.putInt("sampleRate", 48000);
        stream.putInt("channels", 2);
        chains.createFilters(105);
        chains.openChain(1, stream);
        // No startChain is called here, yet process accepts the sample right after openChain.
        assertTrue(chains.process(1, sample(1, 0, 0x78, 0x01)));
        // The native decoder reads memory: a heap sample is refused.
        StreamSample heap = sample(1, 0, 0x78, 0x02);
        heap.data = ByteBuffer.wrap(new byte[]{0x78, 0x02});
        // process returns false for the heap buffer and does not throw.
        assertFalse(chains.process(1, heap));

        FilterManager amlogic = new FilterManager();
        // Feature 103 accepts a config sample and a frame once the chain is open.
        amlogic.createFilters(103);
        amlogic.openChain(1, stream);
        assertTrue(amlogic.process(1, sample(1, 3, 0x11, 0x90)));
        assertTrue(amlogic.process(1, sample(1, 0, 0x21, 0x05)));
        // After quit the chain refuses further samples, so process returns false.
        amlogic.quit(1);
        assertFalse(amlogic.process(1, sample(1, 0, 0x21, 0x06)));
    }

    @Test
    public void touchesOnTheVideoViewReachTheUiCallback() {
        BlockingQueue<Integer> touches = new LinkedBlockingQueue<>();
        ZegoStreamListener ui = new ZegoStreamListener() {
            // Records the action and returns true, consuming the event.
            public boolean onTouch(View v, MotionEvent e) { touches.add(e.getAction()); return true; }
            public boolean onKey(View v, KeyEvent e) { return false; }
        };
        SurfaceView view = new SurfaceView(context);
        chains.createFilters(101);
        chains.setUiCallback(2, ui);
        chains.bindVideoView(view);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
        // poll has no timeout, so the touch must be delivered during dispatchTouchEvent itself.
        assertEquals(Integer.valueOf(MotionEvent.ACTION_DOWN), touches.poll());

        // The view stays bound, but after this call the UP event must reach no callback.
        chains.clearUiCallback(2);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 20, 0));
        assertEquals(null, touches.poll());
    }
}
