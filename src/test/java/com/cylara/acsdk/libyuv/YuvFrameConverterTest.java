package com.cylara.acsdk.libyuv;

import static org.junit.Assert.assertArrayEquals;

import java.nio.ByteBuffer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The camera frame conversion: NV21/YV12 in, I420/NV12 out, rotated when the orientation changes
 * and scaled when the size differs.
 */
@RunWith(RobolectricTestRunner.class)
public class YuvFrameConverterTest {
    @BeforeClass
    public static void loadEngine() {
        System.loadLibrary("yuv");
    }

    /** A 4x2 NV21 frame: Y 0..7, then V,U pairs (100,200) and (101,201). */
    private static ByteBuffer nv21() {
        return ByteBuffer.allocateDirect(12).put(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 100, (byte) 200, 101, (byte) 201});
    }

    private static byte[] convert(ByteBuffer src, int srcFormat, int sw, int sh, int dstFormat, int dw, int dh, int rotation) {
        YuvFrameConverter converter = new YuvFrameConverter();
        converter.setSource(srcFormat, sw, sh);
        converter.setDestination(dstFormat, dw, dh);
        ByteBuffer dst = converter.convert(src, ByteBuffer.allocateDirect(LibYUV.frameSize(dw, dh)), rotation);
        byte[] out = new byte[dst.remaining()];
        dst.get(out);
        return out;
    }

    @Test
    public void convertsSemiPlanarAndPlanarLayouts() {
        // NV21 -> I420 splits V,U pairs into a U plane and a V plane.
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, (byte) 200, (byte) 201, 100, 101},
                convert(nv21(), LibYUV.fourccNV21, 4, 2, LibYUV.fourccI420, 4, 2, 90));
        // NV21 -> NV12 swaps each pair to U,V.
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, (byte) 200, 100, (byte) 201, 101},
                convert(nv21(), LibYUV.fourccNV21, 4, 2, LibYUV.fourccNV12, 4, 2, 90));
        // YV12 (Y, V, U) -> I420 (Y, U, V), from a heap buffer.
        ByteBuffer yv12 = ByteBuffer.wrap(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 100, 101, (byte) 200, (byte) 201});
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, (byte) 200, (byte) 201, 100, 101},
                convert(yv12, LibYUV.fourccYV12, 4, 2, LibYUV.fourccI420, 4, 2, 0));
    }

    @Test
    public void rotatesLandscapeIntoPortraitByTheGivenDegrees() {
        // Y rows 0123/4567 turned a quarter clockwise give the columns 40/51/62/73.
        assertArrayEquals(new byte[]{4, 0, 5, 1, 6, 2, 7, 3, (byte) 200, (byte) 201, 100, 101},
                convert(nv21(), LibYUV.fourccNV21, 4, 2, LibYUV.fourccI420, 2, 4, 90));
        // The front camera's 270 turns the other way.
        assertArrayEquals(new byte[]{3, 7, 2, 6, 1, 5, 0, 4, (byte) 201, (byte) 200, 101, 100},
                convert(nv21(), LibYUV.fourccNV21, 4, 2, LibYUV.fourccI420, 2, 4, 270));
    }

    @Test
    public void scalesToTheDestinationSize() {
        // 8x4 I420 whose 2x2 luma blocks are 10, 20, 30, 40 (top) and 50, 60, 70, 80 (bottom).
        ByteBuffer src = ByteBuffer.allocateDirect(LibYUV.frameSize(8, 4));
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 8; x++) {
                src.put((byte) (10 * (1 + x / 2 + 4 * (y / 2))));
            }
        }
        for (int i = 0; i < 16; i++) {
            src.put((byte) 128);
        }
        byte[] out = convert(src, LibYUV.fourccI420, 8, 4, LibYUV.fourccI420, 4, 2, 0);
        assertArrayEquals(new byte[]{10, 20, 30, 40, 50, 60, 70, 80, (byte) 128, (byte) 128, (byte) 128, (byte) 128},
                out);
    }
}
