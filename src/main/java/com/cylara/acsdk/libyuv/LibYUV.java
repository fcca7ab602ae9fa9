/*
 * Declares the Java side of a JNI bridge to native YUV routines: pixel-format tags built as packed
 * four-character codes, a size helper for 4:2:0 frames, and native entry points for format
 * conversion, rotation and scaling over ByteBuffers. Each native call takes both buffers with
 * explicit offset arguments plus the frame dimensions. The lower-case wrappers forward to them
 * with both offsets set to zero. Every member is static, so the class serves as a namespace and is
 * never instantiated by the shown code.
 */
package com.cylara.acsdk.libyuv;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public final class LibYUV
{
    /**
     * Each tag packs its four characters little-endian, first character in the lowest byte; for
     * example 'I', '4', '2', '0' are 0x49, 0x34, 0x32, 0x30, giving 0x30323449.
     */
    public static final int fourccI420 = fourcc('I', '4', '2', '0');
    public final static int fourccNV21 = fourcc('N', 'V', '2', '1');
    public final static int fourccNV12 = fourcc('N', 'V', '1', '2');
    public final static int fourccYV12 = fourcc('Y', 'V', '1', '2');

    /**
     * The characters are ORed at bit offsets 0, 8, 16 and 24 inside a long and the result is cast
     * to int, so a fourth character of 0x80 or more would come out as a negative int.
     */
    private static int fourcc(char header0, char header1, char header2, char header3)
    {
        return (int)((long)header0 | ((long)header1) << 8 |
                ((long)header2) << 16 | ((long)header3) << 24);
    }

    /**
     * Compares against the four known constants in turn; any other value gives "UNKNOWN", so the
     * result is meant for logging rather than parsing.
     */
    public static String fourccName(int fourcc)
    {
        if (fourcc == fourccI420)
            return "I420";
        if (fourcc == fourccNV21)
            return "NV21";
        if (fourcc == fourccNV12)
            return "NV12";
        if (fourcc == fourccYV12)
            return "YV12";
        return "UNKNOWN";
    }

    /**
     * I420: YYYYYYYY::UU::VV (planar)
     */
    public static int frameSize(int width, int height)
    {
        // Adds the full-resolution Y plane (width*height) to two chroma planes of a quarter that
        // size each, i.e. 1.5 bytes per pixel: 640x480 gives 307200*3 >> 1 = 460800. Each chroma
        // plane is counted as exactly width*height/4, with no rounding up for odd dimensions.
        return ((width * height) * 3) >> 1;
    }


    private static native void nativeClassInit();

    public static native int version();

    /*************************************
     * conversion                        *
     *************************************/
    public static int nv12ToI420(ByteBuffer src, ByteBuffer dst, int width, int height)
    {
        // Converts from the start of src to the start of dst by passing zero offsets and returns
        // the native result unchanged; dst needs room for frameSize(width, height) bytes of I420
        // output.
        return NV12ToI420(src, 0, dst, 0, width, height);
    }

    public static native int NV12ToI420(ByteBuffer src, int src_offset,
                                        ByteBuffer dst, int dst_offset,
                                        int width, int height);

    public static int i420ToNv12(ByteBuffer src, ByteBuffer dst, int width, int height)
    {
        // Same shape as nv12ToI420: zero offsets in both buffers, with the native return value
        // passed straight back.
        return I420ToNV12(src, 0, dst, 0, width, height);
    }

    public static int i420ToNv21(ByteBuffer src, ByteBuffer dst, int width, int height)
    {
        return I420ToNV21(src, 0, dst, 0, width, height);
    }

    public static int nv21ToI420(ByteBuffer src, ByteBuffer dst, int width, int height)
    {
        return NV21ToI420(src, 0, dst, 0, width, height);
    }


    public static native int I420ToNV12(ByteBuffer src, int src_offset,
                                        ByteBuffer dst, int dst_offset,
                                        int width, int height);

    public static native int I420ToNV21(ByteBuffer src, int src_offset,
                                        ByteBuffer dst, int dst_offset,
                                        int width, int height);

    public static native int NV21ToI420(ByteBuffer src, int src_offset,
                                        ByteBuffer dst, int dst_offset,
                                        int width, int height);

    public static native int NV21ToRGB24(ByteBuffer src, int src_offset,
                                         ByteBuffer dst, int dst_offset,
                                         int width, int height);

    public static native int NV12ToRGB24(ByteBuffer src, int src_offset,
                                         ByteBuffer dst, int dst_offset,
                                         int width, int height);

    public static native int I420ToRGB24(ByteBuffer src, int src_offset,
                                         ByteBuffer dst, int dst_offset,
                                         int width, int height);

    public static native int I420ToARGB(ByteBuffer src, int src_offset,
                                        ByteBuffer dst, int dst_offset,
                                        int width, int height);

    public static native int I420ToABGR(ByteBuffer src, int src_offset,
                                        ByteBuffer dst, int dst_offset,
                                        int width, int height);

    public static native int ARGBToI420(ByteBuffer src, int src_offset,
                                        ByteBuffer dst, int dst_offset,
                                        int width, int height);

    public static native int ABGRToI420(ByteBuffer src, int src_offset,
                                        ByteBuffer dst, int dst_offset,
                                        int width, int height);

    public static native int BGRAToI420(ByteBuffer src, int src_offset,
                                        ByteBuffer dst, int dst_offset,
                                        int width, int height);

    public static native int ABGRToNV21(ByteBuffer src, int src_offset,
                                        ByteBuffer dst, int dst_offset,
                                        int width, int height);

    public static native int ABGRToNV12(ByteBuffer src, int src_offset,
                                        ByteBuffer dst, int dst_offset,
                                        int width, int height);

    public static native int ARGBToNV21(ByteBuffer src, int src_offset,
                                        ByteBuffer dst, int dst_offset,
                                        int width, int height);

    public static native int ARGBToNV12(ByteBuffer src, int src_offset,
                                        ByteBuffer dst, int dst_offset,
                                        int width, int height);

    public static native int RGB24ToI420(ByteBuffer src, int src_offset,
                                         ByteBuffer dst, int dst_offset,
                                         int width, int height);

    public static native int RGBAToI420(ByteBuffer src, int src_offset,
                                        ByteBuffer dst, int dst_offset,
                                        int width, int height);


    /*************************************
     * rotation                          *
     *************************************/


    public static native int I420Rotate(ByteBuffer src, int src_width, int src_height, int src_offset,
                                        ByteBuffer dst, int dst_width, int dst_height, int dst_offset,
                                        int degree);

    /*************************************
     * scale                             *
     *************************************/
    public static int scaleI420(ByteBuffer src, int src_width, int src_height,
                                ByteBuffer dst, int dst_width, int dst_height)
    {
        // Scales from the start of src to the start of dst by passing zero offsets; the source and
        // destination dimensions are independent, and dst needs room for frameSize(dst_width,
        // dst_height) bytes.
        return I420Scale(src, src_width, src_height, 0,
                dst, dst_width, dst_height, 0);
    }


    /**
     * Unlike the conversion calls, each buffer carries its own width and height here because the
     * output size differs from the input size.
     */
    public static native int I420Scale(ByteBuffer src, int src_width, int src_height, int src_offset,
                                       ByteBuffer dst, int dst_width, int dst_height, int dst_offset);

    /**
     * Same argument order as I420Scale, but for NV12 frames.
     */
    public static native int NV12Scale(ByteBuffer src, int src_width, int src_height, int src_offset,
                                       ByteBuffer dst, int dst_width, int dst_height, int dst_offset);
}
