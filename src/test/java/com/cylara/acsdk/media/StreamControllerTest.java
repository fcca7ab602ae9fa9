/*
 * Checks that StreamController scales and converts camera preview frames to the size held in the
 * shared session config and hands them to an AVC encoder. Robolectric's shadow codec list and
 * shadow encoder take the device encoder's place, and the encoder's lambda captures every input
 * buffer so the converted pixels can be inspected. Session fields and registered encoders are
 * global, so teardown clears them before the next test.
 */
package com.cylara.acsdk.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.cylara.acsdk.libyuv.LibYUV;

import ixdevia.ixdevia.control.SdkHelper;
import ixdevia.ixdevia.control.SdkSettings;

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
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The second encode of the camera preview that the session settings ask for.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final StreamController controller = new StreamController();

    @Before
    public void startEngine() {
        FilterManagerTest.startEngine(context);
    }

    @After
    public void stop() {
        controller.stop();
        // Removes the encoders registered with addEncoder, which would otherwise carry into the
        // next test.
        ShadowMediaCodec.clearCodecs();
        SdkSettings.SessionConfig session = SdkHelper.getSdkSettings().getSessionConfig();
        // The session config comes from SdkHelper's shared settings, so the fields this test
        // changes are put back to 0 with one chained assignment.
        session.sessionType = session.sessionMode = 0;
    }

    @Test
    public void encodesThePreviewFramesAtTheSessionSize() throws Exception {
        // Only YUV420Planar input is offered at 320x240, so the controller must deliver separate U
        // and V planes rather than the camera's interleaved chroma.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240))
                        .setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar})
                        .build())
                .build());
        BlockingQueue<byte[]> encoded = new LinkedBlockingQueue<>();
        // Input buffers are sized for a full 640x480 frame, so a smaller converted frame fits;
        // each input is copied whole into encoded and answered with a one-byte output.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(
                LibYUV.frameSize(640, 480), 1024,
                (in, out) -> { byte[] b = new byte[in.remaining()]; in.get(b); encoded.add(b); out.put((byte) 0x65); }));
        SdkSettings.SessionConfig session = SdkHelper.getSdkSettings().getSessionConfig();
        session.sessionType = 240;
        session.sessionMode = 320;
        session.sessionLevel = 15;
        session.sessionState = 500;
        session.sessionId = "";

        // A 640x480 NV21 preview frame in a direct buffer, as the camera recorder hands it on.
        controller.onFormat(640, 480, LibYUV.fourccNV21, 90);
        ByteBuffer frame = ByteBuffer.allocateDirect(LibYUV.frameSize(640, 480));
        // Fills the luma plane with 16, then writes V,U pairs (100, 200) in NV21 order until the
        // buffer is full; flip then sets position 0 with the limit at the end.
        for (int i = 0; i < 640 * 480; i++) frame.put((byte) 16);
        while (frame.hasRemaining()) frame.put((byte) 100).put((byte) 200);
        frame.flip();
        byte[] input = null;
        long end = System.currentTimeMillis() + 20000;
        // Re-sends the same frame every 50 ms until the encoder captures an input or 20 seconds
        // pass; on timeout input stays null and assertNotNull fails.
        while (input == null && System.currentTimeMillis() < end) {
            controller.onFrameData(frame);
            input = encoded.poll(50, TimeUnit.MILLISECONDS);
        }
        // Scaled to 320x240 I420: luma 16, then the U plane (200), then the V plane (100).
        assertNotNull(input);
        assertEquals(LibYUV.frameSize(320, 240), input.length);
        assertEquals(16, input[0]);
        // The U plane starts right after 320 × 240 = 76800 luma bytes; the cast is needed because
        // byte 200 is stored as -56.
        assertEquals((byte) 200, input[320 * 240]);
        // The V plane comes last, so the final byte is V.
        assertEquals((byte) 100, input[input.length - 1]);
    }
}
