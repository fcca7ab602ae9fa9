/*
 * Hardware AVC encoder fed with raw frames: prepare reads the source and target geometry from
 * savedState, picks a codec color format, configures the codec and sets up the YUV converter for
 * that format. process copies each incoming ByteBuffer into a reusable array and queues it only
 * when a free input index is waiting. queueInput then converts and rotates the frame into the
 * codec's input buffer and stamps it from Clock.
 */
package com.cylara.acsdk.media.codec;

import android.media.MediaCodec;

import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.libyuv.LibYUV;
import com.cylara.acsdk.libyuv.YuvFrameConverter;
import com.cylara.acsdk.media.FilterListener;
import com.cylara.acsdk.media.MediaFilter;
import com.cylara.utils.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 视频硬编码器。
 */
public final class VideoEncoder extends AbstractCodecFilter {
    private final YuvFrameConverter yuvHelper; // 格式转换器
    private int rotation; // 旋转角度
    private byte[] frame; // 待编码的原始帧

    public VideoEncoder(FilterListener next) {
        super("MCVideoEncoder", 2, next);
        yuvHelper = new YuvFrameConverter();
        rotation = 0;
        sample.id = 1;
    }

    /**
     * 初始化MediaCodec并配置编码器参数。
     */
    @Override
    protected boolean prepare() {
        int srcFormat = savedState.getInt("src_format"); // 源格式
        int srcWidth = savedState.getInt("src_width"); // 源宽度
        int srcHeight = savedState.getInt("src_height"); // 源高度
        int dstWidth = savedState.getInt("width"); // 目标宽度
        int dstHeight = savedState.getInt("height"); // 目标高度
        // 选择颜色格式
        int colorFormat = pickColorFormat("video/avc");
        // Stored before configure because configure receives the same savedState bundle.
        savedState.putInt("colorFormat", colorFormat);
        // 配置编码器
        if (!configure(savedState)) {
            return false;
        }
        // Read only after configure succeeds, then applied to every frame in queueInput.
        rotation = savedState.getInt("rotation");
        int dstFormat = YuvFrameConverter.mapFormatFromCodec(colorFormat);
        yuvHelper.setSource(srcFormat, srcWidth, srcHeight);
        yuvHelper.setDestination(dstFormat, dstWidth, dstHeight);
        Logger.debugf(tag, "YUVHelper: %s(%dx%d) -> %s(%dx%d)",
                LibYUV.fourccName(srcFormat), srcWidth, srcHeight,
                LibYUV.fourccName(dstFormat), dstWidth, dstHeight);
        return super.prepare();
    }

    /**
     * 启动编解码线程。
     */
    @Override
    protected void startCodec() {
        // The running guard makes repeated calls no-ops, so stats and clock reset only on a real
        // start.
        if (!running) {
            running = true;
            stats.reset();
            clock = Clock.create();
            MediaFilter.startCodec(tag, codec);
        }
    }

    @Override
    protected void processInput() {
    }

    @Override
    public boolean process(Object object) {
        try {
            // A frame is dropped when no input index is free yet. The frames come in direct
            // buffers, so they are copied out without moving the caller's position.
            if (!stopped && !pendingInputIndices.isEmpty()) {
                ByteBuffer buffer = (ByteBuffer) object;
                int size = buffer.remaining();
                // The array only grows: a 1382400-byte frame allocates once, later frames of that
                // size or smaller reuse it, and size is passed along as the real length.
                if (frame == null || frame.length < size) frame = new byte[size];
                buffer.duplicate().get(frame, 0, size);
                queueInputPending(frame, size);
            }
        } catch (Exception e) {
            Logger.error(tag, e.toString());
            e.printStackTrace();
        }
        // Returns false whether the frame was queued, dropped or failed.
        return false;
    }

    @Override
    protected void releaseOutput(MediaCodec mediaCodec, int index) {
        pendingInputIndices.add(index);
    }

    /**
     * 格式化并输入。
     */
    @Override
    protected void queueInput(int index, ByteBuffer buffer, byte[] array, int length) {
        ((Buffer) buffer).clear();
        // After the clear, conversion writes from the buffer's start with the frame rotated by
        // rotation; the queued length is the buffer's limit afterwards.
        yuvHelper.convert(ByteBuffer.wrap(array, 0, length), buffer, rotation);
        stats.onFrameIn();
        // Clock.millis is scaled to microseconds for the presentation time, so 1500 ms becomes
        // 1500000.
        codec.queueInputBuffer(index, 0, buffer.limit(), 1000L * Clock.millis(), 0);
    }

}
