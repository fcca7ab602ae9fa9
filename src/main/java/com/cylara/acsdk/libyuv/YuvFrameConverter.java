/*
 * Turns a raw YUV frame in one of four layouts into a requested layout, size and orientation,
 * using I420 as the working layout in between. setSource and setDestination must be called before
 * convert. convert normalizes the input to I420, rotates it when the source and destination
 * orientations differ, scales it when the dimensions still differ, and finally writes the
 * destination layout into the caller's buffer. Intermediate frames live in three lazily allocated
 * direct buffers owned by the instance and reused across calls.
 */
package com.cylara.acsdk.libyuv;

import android.graphics.ImageFormat;
import android.media.MediaCodecInfo;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public final class YuvFrameConverter
{

    /**
     * Only NV21 and YV12 are recognised; any other ImageFormat value throws a RuntimeException
     * instead of returning a default.
     */
    public static int mapFormatFromImage(int imageFormat)
    {
        switch (imageFormat) {
            case ImageFormat.NV21:
                return LibYUV.fourccNV21;
            case ImageFormat.YV12:
                return LibYUV.fourccYV12;
            default:
                throw new RuntimeException("Not match any format");
        }
    }

    /**
     * Planar maps to I420 and semi-planar to NV12; every other codec color format throws.
     */
    public static int mapFormatFromCodec(int colorFormat)
    {
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                return LibYUV.fourccI420;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                return LibYUV.fourccNV12;
            default:
                throw new RuntimeException("Not match any format");
        }
    }

    private int srcFormat;
    private int srcWidth;
    private int srcHeight;

    private int dstFormat;
    private int dstWidth;
    private int dstHeight;

    /**
     * Holds the I420 copy of a non-I420 input between calls; rotateBuffer and scaleBuffer keep the
     * rotated and scaled stages the same way.
     */
    private ByteBuffer convertBuffer;
    private ByteBuffer rotateBuffer;
    private ByteBuffer scaleBuffer;

    public void setSource(int pixelFormat, int width, int height)
    {
        srcFormat = pixelFormat;
        srcWidth = width;
        srcHeight = height;
    }

    public void setDestination(int pixelFormat, int width, int height)
    {
        dstFormat = pixelFormat;
        dstWidth = width;
        dstHeight = height;
    }

    /**
     * Allocates only when the buffer is null, sizing it for the larger of the source and
     * destination frames so one capacity serves every stage: a 640x480 source and 1280x720
     * destination give max(460800, 1382400). An existing buffer keeps its capacity even if the
     * dimensions have changed since. clear() sets position 0 and limit to capacity so the next put
     * starts at the front.
     */
    private ByteBuffer ensureBuffer(ByteBuffer buffer)
    {
        if (buffer == null) {
            int size = LibYUV.frameSize(srcWidth, srcHeight);
            int dst_size = LibYUV.frameSize(dstWidth, dstHeight);
            int alen = Math.max(size, dst_size);
            buffer = ByteBuffer.allocateDirect(alen);
        }
        buffer.clear();
        return buffer;
    }

    private ByteBuffer normalizeToI420(ByteBuffer src, int fourcc, int width, int height)
    {
        ByteBuffer dst_buffer;

        // YV12 holds the same planes as I420 with the two chroma planes in the other order, so it
        // becomes I420 by plain copying, no native call. For a 4x4 frame: bytes 0-15 are copied,
        // then bytes 20-23, then bytes 16-19.
        if (fourcc == LibYUV.fourccYV12) {
            dst_buffer = convertBuffer = ensureBuffer(convertBuffer);
            final int y_size = width * height;
            final int u_size = y_size >> 2;
            final int v_size = u_size;
            final int y_pos = 0;
            final int u_pos = y_pos + y_size;
            final int v_pos = u_pos + u_size;
            // swap the two chroma planes
            src.limit(y_pos + y_size).position(0);
            // Each bulk put advances dst_buffer's position, so the three copies land back to back.
            dst_buffer.put(src);
            src.limit(v_pos + v_size).position(v_pos);
            dst_buffer.put(src);
            src.limit(u_pos + u_size).position(u_pos);
            dst_buffer.put(src);
        } else if (fourcc == LibYUV.fourccNV12) {
            dst_buffer = convertBuffer = ensureBuffer(convertBuffer);
            LibYUV.nv12ToI420(src, dst_buffer, width, height);
        } else if (fourcc == LibYUV.fourccNV21) {
            dst_buffer = convertBuffer = ensureBuffer(convertBuffer);
            LibYUV.nv21ToI420(src, dst_buffer, width, height);
        } else {
            // I420 and any unrecognised tag pass through untouched, and src itself is returned.
            dst_buffer = src;
        }
        int size = LibYUV.frameSize(width, height);
        // The puts left positions at the end of the copied data; resetting both buffers to
        // position 0 and a one-frame limit lets the next stage read the frame from the start. In
        // the pass-through case src and dst_buffer are the same buffer.
        src.limit(size).position(0);
        dst_buffer.limit(size).position(0);
        return dst_buffer;
    }

    /**
     * Writes an I420 frame from src into dst in the requested layout: NV12 and NV21 go through the
     * native interleaving calls, while I420 and YV12 are plain copies. A fourcc outside these four
     * writes nothing, yet dst is still returned with position 0 and limit set to the frame size.
     */
    private static ByteBuffer copyToFormat(ByteBuffer src,
                                           ByteBuffer dst,
                                           int fourcc,
                                           int width,
                                           int height)
    {
        final int y_size = width * height;
        final int u_size = y_size >> 2;
        final int v_size = u_size;
        final int size = LibYUV.frameSize(width, height);
        final int y_pos = 0;
        final int u_pos = y_pos + y_size;
        final int v_pos = u_pos + u_size;

        // Clearing first stops dst's earlier position and limit from cutting the copy short; dst
        // must hold at least size bytes or put throws BufferOverflowException.
        dst.clear();

        if (fourcc == LibYUV.fourccI420) {
            src.limit(size).position(0);
            dst.put(src);
        } else if (fourcc == LibYUV.fourccYV12) {
            // swap the two chroma planes
            src.limit(y_pos + y_size).position(0);
            dst.put(src);
            src.limit(v_pos + v_size).position(v_pos);
            dst.put(src);
            src.limit(u_pos + u_size).position(u_pos);
            dst.put(src);
        } else if (fourcc == LibYUV.fourccNV12) {
            LibYUV.i420ToNv12(src, dst, width, height);
        } else if (fourcc == LibYUV.fourccNV21) {
            LibYUV.i420ToNv21(src, dst, width, height);
        }
        src.limit(size).position(0);
        dst.limit(size).position(0);
        return dst;
    }

    /**
     * dst_rot goes to the native rotate unchanged and only has an effect when a rotation is
     * needed.
     */
    public ByteBuffer convert(ByteBuffer src, ByteBuffer dst, int dst_rot)
    {
        src = normalizeToI420(src, srcFormat, srcWidth, srcHeight);
        int yuv_width = srcWidth;
        int yuv_height = srcHeight;
        // Rotates only when one side is landscape and the other portrait; a square frame on either
        // side never rotates. Example: a 640x480 source with a 360x640 destination rotates into
        // 480x640, and the scale step below then brings it to 360x640.
        if (yuv_width > yuv_height && dstWidth < dstHeight ||
                yuv_width < yuv_height && dstWidth > dstHeight) {
            rotateBuffer = ensureBuffer(rotateBuffer);
            LibYUV.I420Rotate(src, yuv_width, yuv_height, 0,
                    rotateBuffer, yuv_height, yuv_width, 0, dst_rot);
            src = rotateBuffer;
            int t = yuv_width;
            yuv_width = yuv_height;
            yuv_height = t;
        }
        // Compares against the possibly swapped dimensions, so a rotation that already matches the
        // destination skips scaling.
        if (yuv_width != dstWidth || yuv_height != dstHeight) {
            scaleBuffer = ensureBuffer(scaleBuffer);
            LibYUV.scaleI420(src, yuv_width, yuv_height,
                    scaleBuffer, dstWidth, dstHeight);
            src = scaleBuffer;
            yuv_width = dstWidth;
            yuv_height = dstHeight;
        }
        // dst comes back with position 0 and limit set to one destination frame.
        dst = copyToFormat(src, dst, dstFormat, yuv_width, yuv_height);
        return dst;
    }
}
