/*
 * Encodes media frames with an Android MediaCodec and hands each encoded buffer to the next filter
 * as a reused StreamSample. The work runs on the filter's handler thread: open reads the sync-mode
 * flag and posts message 100 (prepare), start posts 102 (startCodec), and messages 101, 103 and
 * 110 run reset, processInput and drainOutput. In async mode a CodecCallback is installed before
 * the codec is configured. In sync mode, startCodec caches the buffer arrays and starts a drain
 * loop that keeps reposting 110. onOutputBuffer keeps the latest codec-config bytes in
 * scratchBuffer, and no other frame goes downstream until the next filter has accepted a config
 * frame.
 */
package com.cylara.acsdk.media.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Message;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.CameraCodecUtils;
import com.cylara.acsdk.media.FilterListener;
import com.cylara.acsdk.media.MediaFilter;
import com.cylara.utils.DumpFile;
import com.cylara.utils.Log2;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

abstract public class AbstractCodecFilter extends MediaFilter {

    /**
     * One instance is reused for every sample sent downstream; it is reset before each fill, and
     * its trackId is set to this filter's type.
     */
    protected final StreamSample sample = new StreamSample();
    /**
     * When open, every output buffer is written to it; it is closed in onFrameOut.
     */
    protected final DumpFile dataHelper = new DumpFile();
    /**
     * Filled only in sync mode by startCodec and nulled by reset; a null value makes
     * queueInputBuffer do nothing.
     */
    protected ByteBuffer[] inputBuffers;
    protected ByteBuffer[] outputBuffers;
    /**
     * Free input indices consumed by queueInputPending; cleared on prepare and reset because a
     * flush makes them invalid.
     */
    protected final BlockingQueue<Integer> pendingInputIndices = new LinkedBlockingQueue<>();
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * False after prepare; holds the result of the last config-frame delivery to next.
     */
    protected boolean configSent;

    protected boolean forceSyncMode;
    protected Clock clock;

    public AbstractCodecFilter(String tag, int type, FilterListener next_) {
        super(tag, type, next_);
        sample.trackId = this.type;
    }

    abstract protected void processInput();

    @Override
    public boolean process(Object item) {
        return false;
    }

    @Override
    public final void quit() {
        // Setting these flags first stops drainOutput from reposting message 110.
        paused = true;
        stopped = true;

        super.quit();
    }

    @Override
    protected void onFrameIn() {
        codec = MediaFilter.createEncoder(getMime());
    }

    @Override
    protected void onFrameOut() {
        // The codec is flushed before it is released, and the field is nulled so later messages do
        // not touch the released codec.
        reset();
        releaseCodec(tag, codec);
        dataHelper.close();
        codec = null;
    }

    protected final MediaCodec.Callback createCallback() {
        return new CodecCallback(this);
    }

    protected void reset() {
        running = false;
        paused = true;
        stopped = true;

        // With position and limit at zero, no stale config bytes are kept for a later
        // sendConfigFrame.
        scratchBuffer.position(0).limit(0);
        pendingInputIndices.clear();

        flushCodec(tag, codec);

        outputBuffers = null;
        inputBuffers = null;
    }

    protected void requestSync() {
        Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        setCodecParameters(tag, codec, params);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Each action's exception is logged and swallowed so the handler keeps running; unknown
        // codes return false so other handling can see them.
        switch (msg.what) {
            case 102:
                try { startCodec(); }
                catch (Exception e) {
                    Log2.error(tag, e.toString());
                    e.printStackTrace();
                }
                break;
            case 101:
                try { reset(); }
                catch (Exception e) {
                    Log2.error(tag, e.toString());
                    e.printStackTrace();
                }
                break;
            case 100:
                try { prepare(); }
                catch (Exception e) {
                    Log2.error(tag, e.toString());
                    e.printStackTrace();
                }
                break;
            case 103:
                try { processInput(); }
                catch (Exception e) {
                    Log2.error(tag, e.toString());
                    e.printStackTrace();
                }
                break;
            case 110:
                try { drainOutput(codec); }
                catch (Exception e) {
                    Log2.error(tag, e.toString());
                    e.printStackTrace();
                }
                break;
            default: return false;
        }
        return true;
    }

    /**
     * Clearing configSent forces the next output to be preceded by a fresh config frame.
     */
    protected boolean prepare() {
        pendingInputIndices.clear();
        paused = false;
        stopped = false;
        configSent = false;
        return true;
    }

    protected void startCodec() {
        running = true;
        stats.reset();
        // A new clock per start converts codec presentation times into ticks in fillPerfTicks.
        clock = Clock.create();
        startCodec(tag, codec);
        // Sync mode fetches the buffer arrays after start and posts 110 to begin polling output.
        if (forceSyncMode) {
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
            sendEmptyMessage(109);
            sendEmptyMessage(110);
        }
    }

    protected final boolean configure(Bundle format) {
        final MediaInfo info = new MediaInfo().fromBundle(type, format);
        return prepareCodec(info, format);
    }

    @Override
    final public void start() {
        sendEmptyMessage(102);
    }

    protected final void queueInputBuffer(byte[] data, int size) {
        // Nothing is queued in async mode, after reset, or for empty data.
        if (inputBuffers == null || data.length <= 0) return;

        // Waits up to 2 s for a free input buffer; on a timeout or an out-of-range index the data
        // is dropped.
        final int inputBufferIndex = codec.dequeueInputBuffer(2_000_000);
        if (inputBufferIndex >= 0 && inputBufferIndex < inputBuffers.length) {
            queueInput(inputBufferIndex, inputBuffers[inputBufferIndex], data, size);
        }
    }

    protected final void queueInputPending(byte[] data, int size) {
        // With no free index or a non-positive size, the data is dropped rather than waited for.
        if (pendingInputIndices.isEmpty() || size <= 0) return;

        final int inputBufferIndex = pendingInputIndices.poll();
        final ByteBuffer dst = codec.getInputBuffer(inputBufferIndex);
        queueInput(inputBufferIndex, dst, data, size);
    }

    abstract protected void queueInput(int inputBufferIndex, ByteBuffer dst, byte[] src, int srcSize);

    protected final boolean prepareCodec(MediaInfo info, Bundle format) {
        // MediaCodec needs its callback set before configure for async operation.
        if (!forceSyncMode) {
            final MediaCodec.Callback callback = createCallback();
            setCodecCallback(tag, codec, callback);
        }
        return CameraCodecUtils.configureAvcEncoder(codec, info, format);
    }

    protected final boolean prepareAacCodec(MediaInfo info, Bundle format) {
        if (!forceSyncMode) {
            final MediaCodec.Callback callback = createCallback();
            setCodecCallback(tag, codec, callback);
        }
        return CameraCodecUtils.configureAacEncoder(codec, info, format);
    }

    @Override
    public void open(Bundle params) {
        super.open(params);

        // The chosen mode is also reported to native code as "MediaCodec-sync" or
        // "MediaCodec-async".
        forceSyncMode = savedState.getBoolean("mediaCodecForceSyncMode");
        sendEmptyMessage(100);
        AcsConfigEx.nativeSetEncodeType(type, MediaCodec.class.getSimpleName()+(forceSyncMode?"-sync":"-async"));
    }

    protected final void drainOutput(MediaCodec codec) {
        // Polls for up to 100 ms; on INFO_TRY_AGAIN_LATER only the repost below runs.
        int outIndex = codec.dequeueOutputBuffer(bufferInfo, 100000);
        if (outIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                final MediaFormat newFormat = this.codec.getOutputFormat();
                Log2.info(tag, logPrefix + "INFO_OUTPUT_FORMAT_CHANGED: " + newFormat);
                // The new output format is passed on so the next filter can adjust.
                next.setParam("onOutputFormatChanged", newFormat);
            } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = codec.getOutputBuffers();
            } else if (outIndex >= 0) {
                // Indexes the array cached by startCodec or refreshed on
                // INFO_OUTPUT_BUFFERS_CHANGED.
                ByteBuffer buffer = outputBuffers[outIndex];
                onOutputBuffer(bufferInfo, buffer);
                // The buffer is released without rendering only after onOutputBuffer has handed it
                // downstream.
                codec.releaseOutputBuffer(outIndex, false);
            }
        }

        // The loop keeps itself going by reposting, and ends once paused or stopped is set.
        if (!paused && !stopped) {
            sendEmptyMessage(110);
        }
    }

    abstract protected void releaseOutput(MediaCodec codec, int outIndex);

    /**
     * Logs all supported formats, then takes the first planar or semi-planar one in the codec's
     * order, e.g. [other, Planar, SemiPlanar] gives Planar; with no capabilities or no match it
     * stays semi-planar.
     */
    protected int pickColorFormat(String mime) {
        final MediaCodecInfo.CodecCapabilities caps = findCodecCapabilities(mime, true);
        int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

        if (caps != null) {
            String s = "colorFormats = ";
            for (int i = 0; i < caps.colorFormats.length; ++i) {
                s += caps.colorFormats[i] + ", ";
            }
            Log2.info(tag, s.substring(0, s.length() - 2));
            int i = 0;
            while (i < caps.colorFormats.length) {
                final int format = caps.colorFormats[i];
                if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    break;
                } else if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                    break;
                }
                ++i;
            }
            if (i < caps.colorFormats.length) {
                colorFormat = caps.colorFormats[i];
            }
        }
        return colorFormat;
    }

    protected final void onOutputBuffer(MediaCodec.BufferInfo bufferInfo, ByteBuffer buffer) {
        final ByteBuffer data = buffer;
        // Limits the buffer to the encoded bytes the codec reported.
        data.position(bufferInfo.offset).limit(bufferInfo.offset + bufferInfo.size);
        if (dataHelper.isOpen())
            dataHelper.write(data);
        int subType = MediaFilter.toTrackType(bufferInfo.flags);

        // 3: codec config frame, 1: key frame
        if (subType == 3) {
            Log2.info(tag, "CONFIG_FRAME=" + data.remaining() + "");
            scratchBuffer.clear();
            // mark and reset leave data at its offset after copying; scratchBuffer must be large
            // enough for the config bytes or put throws.
            data.mark();
            scratchBuffer.put(data).flip();
            data.reset();

            sendConfigFrame(bufferInfo);
        } else {
            if (subType == 1)
                Log2.info(tag, "KEY_FRAME=" + data.remaining() + "");
            // Until next accepts a config frame, each other frame only triggers a resend of the
            // stored config and is itself dropped.
            if (!configSent) {
                sendConfigFrame(bufferInfo);
            } else {
                // While paused, encoded frames are drained but discarded.
                if (!paused) {
                    sample.reset();
                    sample.data = data;
                    sample.subtype = subType;
                    fillPerfTicks(sample.perf, bufferInfo);

                    // Only media frames count toward output statistics.
                    if (!sample.isConfigFrame()) {
                        stats.onFrameOut();
                        stats.onSample(sample);
                    }
                    next.process(sample);
                }
            }
        }
    }

    final protected void sendConfigFrame(MediaCodec.BufferInfo bufferInfo) {
        sample.reset();
        sample.data = scratchBuffer;
        sample.subtype = 3;

        // A zero or negative presentation time has no codec timestamp, so the current time is used
        // for both perf marks.
        if (bufferInfo.presentationTimeUs > 0) {
            fillPerfTicks(sample.perf, bufferInfo);
        } else {
            sample.perf.ticks[0] = Clock.now();
            PlayerFeature.getInstance().recordPerf(sample.perf, 1);
            PlayerFeature.getInstance().recordPerf(sample.perf, 2);
        }

        // A false result leaves configSent false, so the next media frame retries the send.
        configSent = next.process(sample);
        if (!configSent) {
            Log2.error(tag, "AcsPlayer.send(CONFIG_FRAME) failed");
        }
    }

    final protected void fillPerfTicks(AcsStatistic.AcsPerf perf, MediaCodec.BufferInfo bufferInfo) {
        long frameTimeUs = bufferInfo.presentationTimeUs;
        if (frameTimeUs > 0) {
            // Example: 33,366,000 µs becomes 33,366 ms before the clock turns it into ticks.
            long frameTimeMs = frameTimeUs / 1000L;
            perf.ticks[0] = Clock.now();
            perf.ticks[1] = clock.toTicks(frameTimeMs);
            PlayerFeature.getInstance().recordPerf(perf, 2);
        } else {
            perf.ticks[0] = Clock.now();
            PlayerFeature.getInstance().recordPerf(perf, 1);
            PlayerFeature.getInstance().recordPerf(perf, 2);
        }
    }
}
