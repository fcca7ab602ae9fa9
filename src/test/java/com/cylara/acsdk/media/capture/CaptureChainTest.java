/*
 * Drives FilterManager's capture chains through Robolectric shadows: chain 1 reads the microphone
 * through ShadowAudioRecord and chain 2 the camera through ShadowCamera, each feeding a shadow
 * encoder when a MIME type is given. A test creates the filters for a feature, attaches the record
 * listener, then calls openChain with a Bundle of media parameters and startChain, in that order.
 * The listener puts opened Camera objects, closed-camera strings and copies of frame data into one
 * events queue, which tests poll with timeouts. Teardown interrupts and quits both chains and
 * clears the shadow sources.
 */
package com.cylara.acsdk.media.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cylara.acsdk.adapter.JniNative;
import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.libyuv.LibYUV;
import com.cylara.acsdk.media.CameraCodecUtils;
import com.cylara.acsdk.media.FilterManager;
import com.cylara.utils.AppInitializer;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSystemClock;

import zennorio.sdk.core.player.EventListener;

/**
 * The capture chains that send the phone's microphone and camera to the cloud phone, driven as
 * PlayerDaemon drives them on the engine's record requests.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureChainTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final FilterManager chains = new FilterManager();
    /**
     * Receives listener events from the chain threads in arrival order; polling with a timeout
     * lets a test wait for asynchronous capture.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final EventListener recordListener = new EventListener() {
        public void onRecordInit(int feature) { }
        public void onRecordStop(int feature) { }
        // The Camera is taken out of the WeakReference at once so the queue holds a strong
        // reference to it.
        public void onCameraOpened(int cameraId, WeakReference<Camera> camera) { events.add(camera.get()); }
        public void onCameraClosed(int cameraId) { events.add("closed " + cameraId); }
        // Copies the remaining bytes through a duplicate, which shares the content but has its own
        // position, so the chain's buffer position is left as it was.
        public void onFrame(int feature, FrameSample frame) {
            byte[] b = new byte[frame.data.remaining()];
            frame.data.duplicate().get(b);
            events.add(b);
        }
    };

    @Before
    public void startEngine() {
        // The same start-up order as PlayerFragmentTest.startEngine, followed here by
        // PlayerFeature.initAll.
        AppInitializer.init(context);
        JniNative.loadLibraries(context, null);
        JniNative.initClasses();
        PlayerFeature.selectFeature(0);
        PlayerFeature.initAll();
    }

    @After
    public void stopChains() {
        // Both chains are interrupted before either is quit, and both ids are handled whether or
        // not this test opened them.
        chains.interrupt(1);
        chains.interrupt(2);
        chains.quit(1);
        chains.quit(2);
        // The shadow encoders, the audio source and the camera infos are global to Robolectric's
        // shadows, so each is cleared to keep tests apart.
        ShadowMediaCodec.clearCodecs();
        ShadowAudioRecord.clearSource();
        ShadowCamera.clearCameraInfo();
    }

    private static Camera.CameraInfo cameraInfo(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        return info;
    }

    @Test
    public void sendsTheMicrophoneAsAac() throws Exception {
        // The microphone hears a ramp; the test's encoder keeps what it is given.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Each read is filled with a byte ramp starting at 0 from the given offset and
            // reported as full, so a byte's value shows its index within that read.
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = (byte) i;
                return size;
            }
        });
        BlockingQueue<byte[]> encoded = new LinkedBlockingQueue<>();
        // An AAC encoder with 4096-byte input and output buffers that records each input and
        // returns a one-byte output.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> { byte[] b = new byte[in.remaining()]; in.get(b); encoded.add(b); out.put((byte) 0x21); }));

        chains.createFilters(FilterManager.getAudioRecordFeature());
        chains.setRecordCallback(1, recordListener);
        Bundle media = new Bundle();
        // The mime selects the AAC encoder registered above; 48000 Hz mono sets the PCM format
        // read from the microphone.
        media.putString("mime", MediaFormat.MIMETYPE_AUDIO_AAC);
        media.putInt("sampleRate", 48000);
        media.putInt("channels", 1);
        chains.openChain(1, media);
        chains.startChain(1);

        // 1024 mono 16-bit samples a chunk, to the listener and to the encoder.
        byte[] pcm = encoded.poll(20, TimeUnit.SECONDS);
        assertNotNull(pcm);
        // 1024 samples × 1 channel × 2 bytes = 2048, so one chunk arrived whole.
        assertEquals(2048, pcm.length);
        // The ramp gives byte 2047 the value (byte) 2047, which is -1 signed; masking both sides
        // compares it as 2047 & 0xFF = 255.
        assertEquals(2047 & 0xFF, pcm[2047] & 0xFF);
        // The listener receives a chunk of the same 2048 bytes as the encoder.
        Object heard = events.poll(20, TimeUnit.SECONDS);
        assertTrue(heard instanceof byte[]);
        assertEquals(2048, ((byte[]) heard).length);
    }

    @Test
    public void recordsRawPcmOnceStartedRightAfterOpen() throws Exception {
        BlockingQueue<Integer> reads = new LinkedBlockingQueue<>();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Only the direct-buffer read is overridden, so each read the chain makes into a
            // direct buffer is recorded by its size.
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                reads.add(size);
                return size;
            }
        });
        // Feature 203 is set before createFilters is called with getAudioRecordFeature.
        FilterManager.setAudioRecordFeature(203);
        chains.createFilters(FilterManager.getAudioRecordFeature());
        // No mime is given and no encoder is registered, so only the raw PCM reads are checked.
        Bundle media = new Bundle();
        media.putInt("sampleRate", 48000);
        media.putInt("channels", 2);
        chains.openChain(1, media);
        // 48000 Hz × 0.010 s = 480 frames, × 2 channels × 2 bytes = 1920 bytes, the first read
        // size expected.
        chains.startChain(1);
        // 10 ms of 48 kHz stereo 16-bit PCM a read.
        assertEquals(Integer.valueOf(1920), reads.poll(20, TimeUnit.SECONDS));
    }

    /** Opens the camera chain on the back camera, as PlayerDaemon does on the engine's request. */
    private Camera openBackCamera(BlockingQueue<byte[]> encoded) throws Exception {
        // Camera 0 is the only camera registered, facing back, and matches the cameraId put in the
        // bundle.
        ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK));
        // The device's AVC encoder: main profile at level 3.1, semi-planar input.
        MediaCodecInfo.CodecProfileLevel main = new MediaCodecInfo.CodecProfileLevel();
        main.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
        main.level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        // Only YUV420SemiPlanar input is offered, so frames must reach the encoder with
        // interleaved chroma; the layout test checks which order.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480))
                        .setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{main})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
        // Input buffers hold exactly one 640x480 frame, the size the chain is opened at.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(
                LibYUV.frameSize(640, 480), 1024,
                (in, out) -> { byte[] b = new byte[in.remaining()]; in.get(b); encoded.add(b); out.put((byte) 0x65); }));

        chains.createFilters(FilterManager.getCameraRecordFeature());
        chains.setRecordCallback(2, recordListener);
        Bundle media = new Bundle();
        media.putString("mime", MediaFormat.MIMETYPE_VIDEO_AVC);
        media.putInt("width", 640);
        media.putInt("height", 480);
        media.putInt("cameraId", 0);
        // Opens chain 2 at 640x480 on camera 0; starting it opens the camera, which the listener
        // reports.
        chains.openChain(2, media);
        chains.startChain(2);
        // The first event is the opened Camera, or null if nothing arrives within 20 seconds.
        return (Camera) events.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void sendsTheBackCameraAsAvcInTheEncodersLayout() throws Exception {
        BlockingQueue<byte[]> encoded = new LinkedBlockingQueue<>();
        Camera camera = openBackCamera(encoded);
        assertNotNull(camera);

        // An NV21 preview frame: luma 16, chroma V=100 U=200.
        byte[] frame = new byte[LibYUV.frameSize(640, 480)];
        for (int i = 0; i < 640 * 480; i++) frame[i] = 16;
        // Steps through the chroma area two bytes at a time, which needs an even chroma length.
        for (int i = 640 * 480; i < frame.length; i += 2) { frame[i] = 100; frame[i + 1] = (byte) 200; }
        // A frame is dropped until the encoder has an input buffer free, so the preview repeats.
        byte[] input = null;
        long end = System.currentTimeMillis() + 20000;
        // Feeds the same frame through the shadow camera's preview callback every 50 ms until the
        // encoder captures an input or 20 seconds pass.
        while (input == null && System.currentTimeMillis() < end) {
            Shadows.shadowOf(camera).invokePreviewCallback(frame);
            input = encoded.poll(50, TimeUnit.MILLISECONDS);
        }
        // The encoder gets the frame as NV12 (U before V) at the output size.
        assertNotNull(input);
        // Equal lengths show the frame went to the encoder at 640x480 without scaling.
        assertEquals(frame.length, input.length);
        assertEquals(16, input[0]);
        // The first chroma pair reads 200 then 100, so NV21's V,U order was swapped to U,V for the
        // semi-planar encoder.
        assertArrayEquals(new byte[]{(byte) 200, 100}, new byte[]{input[640 * 480], input[640 * 480 + 1]});
    }

    @Test
    public void focusesOnATapAndPausesAndResumesTheCamera() throws Exception {
        Camera camera = openBackCamera(new LinkedBlockingQueue<>());
        assertNotNull(camera);
        ShadowCamera shadow = Shadows.shadowOf(camera);
        View view = new View(context);
        // Laid out at 640x480 so the touch at (320, 240) lands in the middle of the view.
        view.layout(0, 0, 640, 480);
        long t = SystemClock.uptimeMillis();
        // The tap is a single ACTION_DOWN; focus is requested off the test thread, so the shadow
        // is polled every 10 ms for up to 20 seconds.
        chains.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 320, 240, 0));
        long end = System.currentTimeMillis() + 20000;
        while (!shadow.hasRequestedAutoFocus() && System.currentTimeMillis() < end) Thread.sleep(10);
        assertTrue(shadow.hasRequestedAutoFocus());

        // Pausing stops the preview; resuming restarts the capture on a newly opened camera.
        chains.setEnabled(2, true);
        end = System.currentTimeMillis() + 20000;
        while (shadow.isPreviewing() && System.currentTimeMillis() < end) Thread.sleep(10);
        assertFalse(shadow.isPreviewing());
        chains.setEnabled(2, false);
        Object reopened = null;
        end = System.currentTimeMillis() + 20000;
        // Each pass advances the paused Android clock by 100 ms so the delayed restart can run,
        // then waits up to 50 ms for an event.
        while (reopened == null && System.currentTimeMillis() < end) {
            // the restart is posted 100 ms later on the (paused) Android clock
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            reopened = events.poll(50, TimeUnit.MILLISECONDS);
        }
        // The restart first closes camera 0, and the next event is a newly opened Camera.
        assertEquals("closed 0", reopened);
        assertTrue(events.poll(20, TimeUnit.SECONDS) instanceof Camera);
    }

    @Test
    public void reportsEachCamerasParameters() throws Exception {
        ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK));
        ShadowCamera.addCameraInfo(1, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT));
        // One data entry is expected per registered camera, two here.
        JSONObject report = CameraCodecUtils.buildCameraCapabilitiesReport();
        assertEquals("reportCameraCapabilities", report.getString("action"));
        assertEquals(2, report.getJSONArray("data").length());
        // The first entry is a string that mentions preview-size, the key camera parameters use
        // for preview dimensions.
        assertTrue(report.getJSONArray("data").getString(0).contains("preview-size"));
    }
}
