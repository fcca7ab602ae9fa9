/*
 * Manages the life of one MediaCodec decoder and passes decoded frames on to the next filter. open
 * reads the saved bundle and posts setup as message 100. Setup configures and starts the codec,
 * and in sync mode it also begins a drain loop that reposts message 104 to itself. Reset (103) and
 * release (101) run on the same handler. process feeds each sample either by dequeuing a codec
 * input buffer directly or by taking a slot index the callback queued. A performance record for
 * each media sample travels through perfQueue from input to the matching output.
 */
package com.cylara.acsdk.media.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.Surface;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.acsdk.core.AcsCore;
import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.CameraCodecUtils;
import com.cylara.acsdk.media.FilterListener;
import com.cylara.acsdk.media.MediaFilter;
import com.cylara.acsdk.media.MemPool;
import com.cylara.utils.Log2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Decoder filter around one MediaCodec. In sync mode it is driven by handler message 104; in async
 * mode an AsyncCodecCallback fills availableInputs. trackIndex is a bit set: bit 2 means a config frame
 * has reached the codec, and bit 1 means a key frame has.
 */
public abstract class BaseMediaCodec extends MediaFilter {
    /**
     * Reused for every delivered frame: onFormatChanged fills its format fields and deliverOutput
     * replaces data and perf each time.
     */
    protected final FrameSample outputSample;
    /**
     * Pending perf records in input order. recordPerf adds one per media sample, and attachPerf
     * takes the oldest for each output.
     */
    protected final Queue<AcsStatistic.AcsPerf> perfQueue;
    /**
     * Cleared in onFrameIn and set once the first output has been announced through
     * renderListener.
     */
    protected boolean renderNotified;
    /**
     * While true, queueSyncInput and queueAsyncInput refuse every sample.
     */
    protected boolean resetting;
    /**
     * Read in open from the saved bundle's mediaCodecForceSyncMode key, and fixed until the next
     * open.
     */
    protected boolean syncMode;
    protected zennorio.sdk.core.player.PlayerListener renderListener;
    /**
     * Uptime in ms at onFrameIn, from which handleSetup measures video start time.
     */
    protected long startTime;
    /**
     * Cleared whenever a key frame is queued.
     */
    protected boolean waitingKeyFrame;
    /**
     * Reused by drainOutput for every dequeue.
     */
    private final MediaCodec.BufferInfo bufferInfo;
    /**
     * Monitor that queueSyncInput waits on until handleSetup or interrupt notifies it.
     */
    private final Object lock;
    /**
     * Free input slot indices in async mode, added by the callback or by interrupt and polled by
     * queueAsyncInput.
     */
    final BlockingQueue<Integer> availableInputs;
    /**
     * Sync-mode buffer arrays. They are null before setup and after release, which is the state
     * queueSyncInput waits on.
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    /**
     * Frames delivered since onFrameIn. A value of 1 in deliverOutput marks the first frame, and 0
     * in handleSetup means nothing has come out yet.
     */
    protected long outputFrameCount;
    /**
     * True only while a thread is inside lock.wait, so the notify calls take the lock only when
     * someone waits.
     */
    private boolean waitingOnLock;

    public BaseMediaCodec(String tag, int type, FilterListener listener) {
        super(tag, type, listener);
        this.outputSample = new FrameSample();
        this.perfQueue = new LinkedBlockingQueue<>();
        this.availableInputs = new LinkedBlockingQueue<>();
        this.lock = new Object();
        this.bufferInfo = new MediaCodec.BufferInfo();
    }

    @Override // com.cylara.acsdk.media.MediaFilter
    protected void onFrameIn() {
        this.startTime = SystemClock.uptimeMillis();
        this.outputFrameCount = 0L;
        // Makes at most 3 attempts to create the decoder. After each failure it runs a GC and
        // sleeps 1 s, and an interrupt ends the retries early.
        int i = 0;
        while (true) {
            if (i >= 3 || Thread.interrupted()) {
                break;
            }
            this.codec = MediaFilter.createDecoder(getMime());
            if (this.codec != null) {
                break;
            }
            try {
                Log2.info(this.tag, " -- System.gc() --");
                System.gc();
                Thread.sleep(1000L);
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    // Restores the interrupt flag cleared by the sleep so callers still see it.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            i++;
        }
        if (this.codec == null) {
            // Without a codec the filter is marked paused and stopped, so both input paths and
            // resetCodec do nothing.
            this.paused = true;
            this.stopped = true;
        } else if (AcsCore.isFlag2Set(this.type) && this.renderListener != null) {
            // Announces not-rendering now. The first output later announces rendering once.
            this.renderNotified = false;
            this.renderListener.onRendering(false);
        }
    }

    @Override // com.cylara.acsdk.media.MediaFilter
    protected void onFrameOut() {
        // Running state is released before the codec itself, and perf records still waiting for
        // output go back to the pool.
        handleRelease();
        MemPool.recycleAll(this.perfQueue);
        MediaFilter.releaseCodec(this.tag, this.codec);
        this.codec = null;
    }

    protected final void dropPerfQueue() {
        Log2.warn(this.tag, "-- dropPerfQueue --");
        // Each pending record is reported with 5 before returning to the pool, leaving the queue
        // empty.
        while (true) {
            AcsStatistic.AcsPerf poll = this.perfQueue.poll();
            if (poll == null) {
                return;
            }
            PlayerFeature.getInstance().reportPerf(this.type, poll, 5);
            MemPool.recyclePerf(poll);
        }
    }

    protected final MediaCodec.Callback createCallback() {
        return new AsyncCodecCallback(this);
    }

    protected final boolean startWithBundle(Bundle bundle) {
        return configureCodec(new MediaInfo().fromBundle(this.type, bundle), bundle);
    }

    protected final void resetCodec(boolean force) {
        // Nothing resets once stopped or without a codec. A forced reset (force true) still runs while
        // paused and bypasses the already-resetting check.
        if (this.stopped || this.codec == null || (this.paused && !force)) {
            return;
        }
        if (this.resetting && !force) {
            Log2.warn(this.tag, "--- already resetting ---");
            return;
        }
        // The reset runs on the handler 100 ms later. resetting mirrors whether message 103 is
        // pending, so repeated unforced calls are ignored until it runs.
        sendEmptyMessageDelayed(103, 100L);
        this.resetting = hasMessage(103);
    }

    protected void handleRelease() {
        Log2.info(this.tag, this.logPrefix + "[handleRelease] enter");
        // Clearing the slot queue and trackIndex means a config must be sent again after the next
        // setup.
        this.availableInputs.clear();
        this.running = false;
        this.trackIndex = 0;
        // Nulling the arrays makes queueSyncInput wait, and then fail, until setup fetches them
        // again.
        this.outputBuffers = null;
        this.inputBuffers = null;
        MediaFilter.stopCodec(this.tag, this.codec);
        dropPerfQueue();
        Log2.info(this.tag, this.logPrefix + "[handleRelease] leave");
    }

    @Override // com.cylara.acsdk.media.MediaFilter, android.os.Handler.Callback
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case 100:
                try {
                    // A setup that returns false schedules a reset rather than leaving the codec
                    // idle.
                    if (!handleSetup()) {
                        requestReset();
                    }
                    break;
                } catch (Exception e) {
                    Log2.error(this.tag, e.toString());
                    e.printStackTrace();
                    requestReset();
                    break;
                }
            case 101:
                try {
                    handleRelease();
                    break;
                } catch (Exception e2) {
                    Log2.error(this.tag, e2.toString());
                    e2.printStackTrace();
                    break;
                }
            case 103:
                try {
                    handleReset();
                    break;
                } catch (Exception e3) {
                    Log2.error(this.tag, e3.toString());
                    e3.printStackTrace();
                    // A failing reset is retried with force, which bypasses the paused and
                    // already-resetting checks.
                    resetCodec(true);
                    break;
                }
            case 104:
                try {
                    // drainOutput reposts 104 itself, and if it throws, a normal reset is
                    // requested instead.
                    drainOutput(this.codec);
                    break;
                } catch (Exception e4) {
                    Log2.error(this.tag, e4.toString());
                    e4.printStackTrace();
                    requestReset();
                    break;
                }
            default:
                return false;
        }
        return true;
    }

    protected boolean handleSetup() {
        Log2.info(this.tag, this.logPrefix + "[handleSetup] enter");
        // Each setup starts with no queued slots, fresh stats, and neither config nor key frame
        // marked as sent.
        this.availableInputs.clear();
        this.stats.reset();
        this.trackIndex = 0;
        boolean result = false;
        // The subclass configures the codec from savedState, and only a successful configure leads
        // to start. The result is false when either step fails.
        if (startCodec(this.savedState)) {
            boolean started = MediaFilter.startCodec(this.tag, this.codec);
            if (started) {
                this.running = true;
                if (this.type == 2) {
                    // For video a new key frame is requested, since acceptsSample drops video
                    // delta frames until one is queued.
                    PlayerFeature.getInstance().requestIframe();
                    // Startup time since onFrameIn is reported only while no frame has come out
                    // yet.
                    if (this.outputFrameCount == 0) {
                        AcsStatistic.nativeStatsStreaming(5, SystemClock.uptimeMillis() - this.startTime);
                    }
                }
                if (this.syncMode) {
                    // Sync mode fetches the buffer arrays and starts the drain loop.
                    this.inputBuffers = this.codec.getInputBuffers();
                    this.outputBuffers = this.codec.getOutputBuffers();
                    sendEmptyMessage(104);
                    // Wakes a queueSyncInput that is waiting for these arrays.
                    if (this.waitingOnLock) {
                        synchronized (this.lock) {
                            Log2.info(this.tag, "mLock.notify()");
                            this.lock.notify();
                        }
                    }
                }
            }
            result = started;
        }
        Log2.info(this.tag, this.logPrefix + "[handleSetup] leave, result=" + result);
        return result;
    }

    protected boolean isConfigSent() {
        return (this.trackIndex & 2) == 2;
    }

    protected boolean isKeyFrameSent() {
        return (this.trackIndex & 1) == 1;
    }

    protected boolean isVideo() {
        return this.type == 2;
    }

    public final void requestReset() {
        resetCodec(false);
    }

    // Sets flag bits on behalf of the codec callback.
    static int addTrackFlags(BaseMediaCodec baseMediaCodec, int flags) {
        // Returns the new value, and bits already set are kept.
        return baseMediaCodec.trackIndex = flags | baseMediaCodec.trackIndex;
    }

    protected abstract void handleReset();

    /**
     * Audio (type 1) takes a sample only once a config is sent or if the sample is the config.
     * Video (type 2) drops everything except config and key frames until a key frame is sent.
     * Other types take all samples. Example: a video delta frame right after setup returns false,
     * and after a key frame is queued it returns true.
     */
    protected boolean acceptsSample(StreamSample streamSample) {
        boolean accepted = true;
        if (this.type == 1) {
            if (!isConfigSent() && !streamSample.isConfigFrame()) {
                accepted = false;
            }
            return accepted;
        } else if (this.type != 2 || isKeyFrameSent() || streamSample.isConfigFrame() || streamSample.isKeyFrame()) {
            return true;
        } else {
            return false;
        }
    }

    protected final void attachPerf(FrameSample frameSample) {
        // Pairs the oldest pending input record with this output. With none queued, the sample
        // keeps its previous perf values.
        AcsStatistic.AcsPerf poll = this.perfQueue.poll();
        if (poll != null) {
            PlayerFeature.getInstance().fillPerf(this.type, poll, 6);
            frameSample.perf.copyFrom(poll);
            MemPool.recyclePerf(poll);
        }
    }

    protected final boolean queueSyncInput(StreamSample streamSample) {
        if (streamSample.isConfigFrame()) {
            // A config is saved before the state checks, so even a refused config can be injected
            // after the next setup.
            streamSample.copyDataInto(this.scratchBuffer);
        }
        if (this.paused || this.stopped || this.resetting) {
            return false;
        }
        // Checked again under the lock: waits up to 1 s for handleSetup or interrupt to provide
        // the buffer arrays.
        if (this.inputBuffers == null) {
            synchronized (this.lock) {
                if (this.inputBuffers == null) {
                    try {
                        this.waitingOnLock = true;
                        Log2.info(this.tag, "mLock.wait()");
                        this.lock.wait(1000L);
                    } catch (Exception e) {
                    } finally {
                        // Cleared whether the wait ended by notify, by timeout or by exception.
                        this.waitingOnLock = false;
                    }
                }
            }
        }
        // Arrays still null after the wait count as an input error, like a refused sample.
        if (!acceptsSample(streamSample) || this.inputBuffers == null) {
            onInputError("syncInputError-1:", streamSample);
            return false;
        }
        int dequeueInputBuffer;
        try {
            // The timeout is in microseconds, so this waits up to 2 s for a free input buffer.
            dequeueInputBuffer = this.codec.dequeueInputBuffer(2000000L);
            if (dequeueInputBuffer < 0) {
                onInputError("syncInputError-2:", streamSample);
                return false;
            }
        } catch (Exception e2) {
            onInputError("syncInputError-3:", streamSample);
            return false;
        }
        // Checked again because a reset, pause or stop may have begun during the dequeue wait.
        if (this.paused || this.stopped || this.resetting) {
            return false;
        }
        if (streamSample.isConfigFrame()) {
            this.trackIndex |= 2;
            Log2.info(this.tag, this.logPrefix + "CONFIG_FRAME=" + streamSample.data.remaining());
        } else if (streamSample.isKeyFrame()) {
            this.waitingKeyFrame = false;
            this.trackIndex |= 1;
            Log2.info(this.tag, this.logPrefix + "KEY_FRAME=" + streamSample.data.remaining());
        }
        // Only media samples are counted, and only once a config has been sent.
        if (!streamSample.isConfigFrame() && isConfigSent()) {
            this.stats.onSample(streamSample);
            this.stats.onFrameIn();
        }
        ByteBuffer byteBuffer = this.inputBuffers[dequeueInputBuffer];
        // When no config frame has reached the codec yet, the saved one is queued first with flag
        // 2 (BUFFER_FLAG_CODEC_CONFIG). The sample then goes back through queueSyncInput and takes
        // another slot. flip restores scratchBuffer for reuse: a 40-byte config ends at position
        // 40 and flips back to position 0, limit 40.
        if (!isConfigSent() && !streamSample.isConfigFrame()) {
            ((Buffer) byteBuffer).clear();
            byteBuffer.put(this.scratchBuffer);
            ((Buffer) this.scratchBuffer).flip();
            int position = byteBuffer.position();
            this.trackIndex |= 2;
            Log2.info(this.tag, this.logPrefix + "injectConfigFrame " + position);
            this.codec.queueInputBuffer(dequeueInputBuffer, 0, position, 0L, 2);
            // The sample is retried in a fresh slot. The config bit is now set, so this recursion
            // happens at most once.
            return queueSyncInput(streamSample);
        }
        streamSample.copyDataInto(byteBuffer);
        recordPerf(streamSample);
        // toCodecType turns the sample subtype into MediaCodec buffer flags, and the presentation
        // time is always 0.
        this.codec.queueInputBuffer(dequeueInputBuffer, 0, byteBuffer.remaining(), 0L, MediaFilter.toCodecType(streamSample.subtype));
        return true;
    }

    protected void onInputError(String str, StreamSample streamSample) {
    }

    @Override // com.cylara.acsdk.media.MediaFilter
    public void interrupt() {
        super.interrupt();
        // Sync mode wakes a waiting queueSyncInput and stops the codec. Async mode puts slot 0
        // into an empty queue so a waiting poll in queueAsyncInput returns.
        if (this.syncMode) {
            if (this.waitingOnLock) {
                synchronized (this.lock) {
                    this.lock.notify();
                }
            }
            if (this.codec != null) {
                MediaFilter.stopCodec(this.tag, this.codec);
            }
        } else if (this.availableInputs.isEmpty()) {
            this.availableInputs.add(0);
        }
    }

    protected final void recordPerf(StreamSample streamSample) {
        // Media samples get a pooled copy of their perf, queued for attachPerf at output. Config
        // samples are reported at once, and no record is kept for them.
        if (!streamSample.isConfigFrame()) {
            AcsStatistic.AcsPerf obtainPerf = MemPool.obtainPerf();
            obtainPerf.copyFrom(streamSample.perf);
            PlayerFeature.getInstance().recordPerf(obtainPerf, 5);
            this.perfQueue.offer(obtainPerf);
            return;
        }
        PlayerFeature.getInstance().reportPerf(this.type, streamSample.perf, 5);
    }

    /**
     * Async-mode input path. Injecting the saved config happens in AsyncCodecCallback, not here.
     */
    protected final boolean queueAsyncInput(StreamSample streamSample) {
        if (streamSample.isConfigFrame()) {
            streamSample.copyDataInto(this.scratchBuffer);
        }
        if (this.paused || this.stopped || this.resetting) {
            return false;
        }
        if (!acceptsSample(streamSample)) {
            onInputError("asyncInputError-1:", streamSample);
            return false;
        }
        Integer num;
        try {
            // Waits up to 2 s for a slot index posted by the callback or by interrupt.
            num = this.availableInputs.poll(2000L, TimeUnit.MILLISECONDS);
            if (num == null) {
                onInputError("asyncInputError-2:", streamSample);
                return false;
            }
        } catch (Exception e) {
            onInputError("asyncInputError-3:", streamSample);
            return false;
        }
        // Checked again because state may change while waiting for a slot.
        if (this.paused || this.stopped || this.resetting) {
            return false;
        }
        if (streamSample.isConfigFrame()) {
            this.trackIndex |= 2;
            Log2.info(this.tag, this.logPrefix + "CONFIG_FRAME=" + streamSample.data.remaining());
        } else if (streamSample.isKeyFrame()) {
            this.waitingKeyFrame = false;
            this.trackIndex |= 1;
            Log2.info(this.tag, this.logPrefix + "KEY_FRAME=" + streamSample.data.remaining());
        }
        // Unlike the sync path, every non-config sample is counted, even before a config is sent.
        if (!streamSample.isConfigFrame()) {
            this.stats.onSample(streamSample);
            this.stats.onFrameIn();
        }
        ByteBuffer inputBuffer = this.codec.getInputBuffer(num.intValue());
        streamSample.copyDataInto(inputBuffer);
        recordPerf(streamSample);
        this.codec.queueInputBuffer(num.intValue(), 0, inputBuffer.remaining(), 0L, MediaFilter.toCodecType(streamSample.subtype));
        return true;
    }

    @Override // com.cylara.acsdk.media.MediaFilter
    public final void open(Bundle bundle) {
        super.open(bundle);
        // loadState and the sync-mode flag both read the bundle saved by super.open. Setting
        // scratchBuffer to position 0 and limit 0 marks it as holding no config, so the async
        // callback injects nothing until a config frame arrives.
        loadState();
        ((Buffer) this.scratchBuffer).position(0).limit(0);
        this.syncMode = this.savedState.getBoolean("mediaCodecForceSyncMode");
        // Setup runs later on the handler, and samples arriving before it completes find no
        // buffers or slots.
        sendEmptyMessage(100);
        AcsConfigEx.nativeSetDecodeType(this.type, MediaCodec.class.getSimpleName() + (this.syncMode ? "-sync" : "-async"));
        AcsConfigEx.nativeSetRenderType(this.type, this.tag);
    }

    @Override // com.cylara.acsdk.media.MediaFilter
    public final void start() {
    }

    @Override // com.cylara.acsdk.media.MediaFilter
    public final void quit() {
        // Flags are set before the base quit so the callbacks and input paths stop acting at once.
        this.paused = true;
        this.stopped = true;
        super.quit();
    }

    @Override // com.cylara.acsdk.media.MediaFilter
    public boolean process(Object obj) {
        boolean queueSyncInput;
        StreamSample streamSample = (StreamSample) obj;
        if (this.syncMode) {
            queueSyncInput = queueSyncInput(streamSample);
        } else {
            queueSyncInput = queueAsyncInput(streamSample);
        }
        // On refusal, queued perf records are flushed and this sample's perf is reported, so the
        // queue starts empty again.
        if (!queueSyncInput) {
            dropPerfQueue();
            PlayerFeature.getInstance().reportPerf(this.type, streamSample.perf, 5);
        }
        return queueSyncInput;
    }

    protected final void drainOutput(MediaCodec mediaCodec) {
        MediaCodec.BufferInfo bufferInfo = this.bufferInfo;
        // Waits up to 100 ms. -1 means no output yet, -2 means the output format changed and -3
        // means the output buffer array was replaced.
        int dequeueOutputBuffer = mediaCodec.dequeueOutputBuffer(bufferInfo, 100000L);
        if (dequeueOutputBuffer != -1) {
            if (dequeueOutputBuffer == -2) {
                MediaFormat outputFormat = this.codec.getOutputFormat();
                Log2.info(this.tag, this.logPrefix + "INFO_OUTPUT_FORMAT_CHANGED: " + outputFormat);
                onFormatChanged(outputFormat);
            } else if (dequeueOutputBuffer == -3) {
                this.outputBuffers = mediaCodec.getOutputBuffers();
            } else if (dequeueOutputBuffer >= 0) {
                // After stop or release the frame is skipped, but the buffer index is still
                // released to the codec.
                if (!this.stopped && this.outputBuffers != null) {
                    ByteBuffer byteBuffer = this.outputBuffers[dequeueOutputBuffer];
                    this.stats.onFrameOut();
                    this.outputFrameCount++;
                    deliverOutput(byteBuffer, bufferInfo);
                }
                mediaCodec.releaseOutputBuffer(dequeueOutputBuffer, isVideo());
                if (!this.renderNotified && AcsCore.isFlag2Set(this.type) && this.renderListener != null) {
                    this.renderNotified = true;
                    this.renderListener.onRendering(true);
                }
            }
        }
        // Reposting 104 keeps the sync drain loop going until the filter is paused or stopped.
        if (!this.paused && !this.stopped) {
            sendEmptyMessage(104);
        }
    }

    protected void deliverOutput(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        // A perf record is taken even when the buffer is null.
        attachPerf(this.outputSample);
        // Narrows the view to the decoded bytes: offset 16 and size 100 give position 16 and limit
        // 116.
        if (byteBuffer != null) {
            ((Buffer) byteBuffer).position(bufferInfo.offset).limit(bufferInfo.offset + bufferInfo.size);
            FrameSample frameSample = this.outputSample;
            frameSample.data = byteBuffer;
            this.next.process(frameSample);
            // outputFrameCount is incremented before this call, so 1 means the first frame since
            // onFrameIn.
            if (this.outputFrameCount == 1 && AcsCore.isFlag2Set(this.type)) {
                PlayerFeature.getInstance().notifyFirstFrame();
            }
        }
    }

    protected void onFormatChanged(MediaFormat mediaFormat) {
        // Format fields are filled in only for audio (type 1) and video (type 2). Any other type
        // only has trackId set.
        this.outputSample.trackId = this.type;
        FrameSample frameSample = this.outputSample;
        int i = this.type;
        if (i == 1) {
            MediaFilter.fillAudioSample(mediaFormat, frameSample);
        } else if (i == 2) {
            MediaFilter.fillVideoSample(mediaFormat, frameSample);
            // Mode 1 is VIDEO_SCALING_MODE_SCALE_TO_FIT.
            this.codec.setVideoScalingMode(1);
        }
        // The next filter also receives the raw format.
        this.next.setParam("onOutputFormatChanged", mediaFormat);
    }

    protected final boolean configureCodec(MediaInfo mediaInfo, Bundle bundle) {
        if (!this.syncMode) {
            // In async mode the callback must be installed before the codec is configured.
            MediaFilter.setCodecCallback(this.tag, this.codec, createCallback());
        }
        // Always configures through the audio path, whatever the type, while the surface variant
        // below uses the video path.
        return CameraCodecUtils.configureAudioDecoder(this.codec, mediaInfo, bundle);
    }

    protected final boolean configureSurfaceCodec(Surface surface, MediaInfo mediaInfo, Bundle bundle) {
        if (!this.syncMode) {
            MediaFilter.setCodecCallback(this.tag, this.codec, createCallback());
        }
        return CameraCodecUtils.configureVideoDecoder(this.codec, surface, mediaInfo, bundle);
    }

    protected final boolean configureWithSurface(Surface surface, Bundle bundle) {
        return configureSurfaceCodec(surface, new MediaInfo().fromBundle(this.type, bundle), bundle);
    }

    protected abstract boolean startCodec(Bundle bundle);

    /**
     * Reads what a subclass keeps from the bundle open saved.
     */
    protected void loadState() {
    }
}
