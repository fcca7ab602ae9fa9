/*
 * Plays 16-bit PCM frames through a streaming AudioTrack on its own loop thread. process queues a
 * pooled copy of each incoming frame. step polls the queue, lets the frame dropper mark late
 * frames, and then either writes each frame to the track or only recycles it. onStart builds the
 * track from savedState, and onStop releases it and recycles anything still queued. While paused
 * or muted, frames are still consumed and recycled, but nothing is written.
 */
package com.cylara.acsdk.media.render;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.media.LoopThread;
import com.cylara.acsdk.media.MemPool;
import com.cylara.utils.Log2;
import zennorio.sdk.core.player.FrameDropper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class AudioTrackPlayer extends LoopThread implements Runnable {
    private AudioTrack audioTrack = null;
    /** 临时存储的pcm */
    private byte[] pcmBuffer = null;
    /**
     * Channel count times two bytes, e.g. 4 for stereo; it turns a byte count into a sample count
     * when a frame carries no sample count.
     */
    private int bytesPerFrame;
    /** 起始一秒内剩余的采样数，耗尽前不丢帧 */
    private int sampleRate;
    boolean muted = false;

    private final BlockingQueue<FrameSample> queue = new LinkedBlockingQueue<>();
    private final FrameDropper frameScheduler = new FrameDropper();

    public AudioTrackPlayer() {
        super("AudioTrackPlayer", 1, null);
        registerCommands();
    }

    private void registerCommands() {
        listeners.put("setMute", new MuteListener(this));
    }

    /**
     * Any channel count other than 1 is played as stereo. Returns null when getMinBufferSize
     * reports an error, leaving the fields untouched. Otherwise pcmBuffer takes that minimum size
     * and the no-drop budget is seeded with one second of samples, e.g. 48000 at 48 kHz.
     */
    private AudioTrack createAudioTrack(Bundle bundle) {
        int sampleRateInHz = bundle.getInt("sampleRate");
        int channelCount = bundle.getInt("channels");
        int channelConfig = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        if (minBufferSize <= 0) {
            Log2.error(tag, "AudioTrack.getMinBufferSize() returned " + minBufferSize);
            return null;
        }
        pcmBuffer = new byte[minBufferSize];
        sampleRate = sampleRateInHz;
        bytesPerFrame = channelCount << 1;
        Log2.errorf(tag, "createAudioTrack sampleRate:%d, channels:%d", sampleRateInHz, channelCount);
        return new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRateInHz,
                channelConfig,
                audioFormat,
                minBufferSize,
                AudioTrack.MODE_STREAM);
    }

    @Override
    public void onStart() {
        audioTrack = createAudioTrack(savedState);
        if (audioTrack != null) {
            audioTrack.play();
        }
    }

    private void presentFrame(FrameSample s) {
        // The frame is written unless paused or muted, and then recycled; mark and reset restore
        // the read position that the write consumed. From Lollipop the buffer is written directly
        // in blocking mode, while older releases take a byte array, so the data is copied through
        // pcmBuffer.
        final int size = s.data.remaining();
        ((Buffer) s.data).mark();
        if (!paused && !muted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                audioTrack.write(s.data, size, AudioTrack.WRITE_BLOCKING);
            } else {
                if (size > pcmBuffer.length) {
                    s.data.get(pcmBuffer, 0, pcmBuffer.length);
                    audioTrack.write(pcmBuffer, 0, pcmBuffer.length);
                } else {
                    s.data.get(pcmBuffer, 0, size);
                    audioTrack.write(pcmBuffer, 0, size);
                }
            }
        }
        ((Buffer) s.data).reset();

        MemPool.recycleBuffer(s.data);
        s.data = null;
        MemPool.recycleFrame(s);
    }

    private void releaseFrame(FrameSample s) {
        MemPool.recycleBuffer(s.data);
        s.data = null;
        MemPool.recycleFrame(s);
    }

    @Override
    protected void step() {
        try {
            // The 100 ms timeout lets step return regularly when no frame arrives.
            FrameSample sample = queue.poll(100L, TimeUnit.MILLISECONDS);
            if (sample == null || audioTrack == null) { return; }
            boolean isFrameLate = false;
            if (!paused && !muted) {
                isFrameLate = frameScheduler.shouldDrop(sample, queue.size());
            }
            // No frame is dropped until the first second is used up. At 44100 Hz with 1024-sample
            // frames, 43 frames leave 68 in the budget and are kept whatever the dropper said; the
            // 44th takes it to -956, and from then on the dropper's verdict stands.
            if (sampleRate > 0) {
                if (sample.samples > 0) {
                    sampleRate -= sample.samples;
                } else {
                    sampleRate -= sample.data.remaining() / bytesPerFrame;
                }
                if (sampleRate > 0) {
                    isFrameLate = false;
                }
            }
            if (isFrameLate) {
                releaseFrame(sample);
            } else {
                presentFrame(sample);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void open(Bundle bundle) {
        super.open(bundle);
        AcsConfigEx.nativeSetRenderType(type, AudioTrack.class.getSimpleName());
    }

    /**
     * The caller's sample is left as it was: its data is copied into a pooled buffer of exactly
     * its remaining size, mark and reset restore its position, and flip makes the copy readable
     * from zero. Returns the queue's offer result.
     */
    @Override
    public boolean process(Object object) {
        FrameSample s1 = (FrameSample) object;
        FrameSample s2 = MemPool.obtainFrameSample(type);
        s2.copyFrom(s1);
        ByteBuffer data = MemPool.obtainBuffer(s2.data.remaining());
        ((Buffer) s2.data).mark();
        ((Buffer) data.put(s2.data)).flip();
        ((Buffer) s2.data).reset();
        s2.data = data;
        return queue.offer(s2);
    }

    @Override
    public void onStop() {
        if (audioTrack != null) {
            Log2.info(tag, "mAudioTrack.stop()");
            audioTrack.stop();
            Log2.info(tag, "mAudioTrack.release()");
            audioTrack.release();
            audioTrack = null;
        }
        if (!queue.isEmpty()) {
            int count = 0;
            FrameSample sample;
            while ((sample = queue.poll()) != null) {
                ++count;
                if (sample.data != null) {
                    MemPool.recycleBuffer(sample.data);
                    sample.data = null;
                }
                MemPool.recycleFrame(sample);
            }
            Log2.errorf(tag, "there are still %d entries in queue that not presented.", count);
        }
        pcmBuffer = null;
    }

    /** 不声明地抛出受检异常 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so no checked exception has to be
        // declared; the return type only lets step write throw.
        throw (T) thrown;
    }
}
