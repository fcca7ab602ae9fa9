/*
 * Records 16-bit PCM with AudioRecord and encodes it through the codec configured by
 * prepareAacCodec in AbstractCodecFilter. prepare builds the parameters, configures the codec,
 * sizes a read buffer of 1024 samples per channel, and creates the AudioRecord with echo
 * cancellation and noise suppression; startCodec then starts recording. Frames reach the codec
 * either when it frees an input buffer (releaseOutput reads and queues at once) or, in
 * forceSyncMode, through a self-reposting message 109 loop. An optional frameListener receives
 * each frame read in releaseOutput.
 */
package com.cylara.acsdk.media.capture;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Message;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.media.FilterListener;
import com.cylara.acsdk.media.MediaFilter;
import com.cylara.acsdk.media.codec.AbstractCodecFilter;
import com.cylara.utils.Log2;
import zennorio.sdk.core.player.EventListener;

import java.nio.ByteBuffer;

public final class MicrophoneRecorder extends AbstractCodecFilter {
    private AudioRecord audioRecord;
    EventListener frameListener;
    private final FrameSample frameSample = new FrameSample();
    private final AudioProcessor audioProcessor = new AudioProcessor();

    private byte[] pcmBuffer;
    private int bufferSize;

    public MicrophoneRecorder(FilterListener listener) {
        super("MicrophoneRecorder", 1, listener);
        registerCallbacks();
    }

    @Override
    protected void reset() {
        super.reset();
        audioProcessor.release();
        MediaFilter.stopRecording(tag, audioRecord);
        MediaFilter.releaseAudioRecord(tag, audioRecord);
    }

    @Override
    protected void processInput() {
        // Input is fed by releaseOutput and readAudioFrame.
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 109) {
            readAudioFrame();
        }

        return super.handleMessage(msg);
    }

    @Override
    protected boolean prepare() {
        final MediaInfo params = new MediaInfo().fromBundle(type, savedState);
        applyAudioParams(params);

        if (!prepareAacCodec(params, savedState)) {
            return false;
        }

        int channelMode = params.channels == 1
                ? AudioFormat.CHANNEL_IN_MONO
                : AudioFormat.CHANNEL_IN_STEREO;

        int bufSize = AudioRecord.getMinBufferSize(params.sampleRate, channelMode, AudioFormat.ENCODING_PCM_16BIT);
        // A non-positive value is an AudioRecord error code, for instance when the rate and
        // channel combination is unsupported.
        if (bufSize <= 0) {
            Log2.error(tag, "AudioRecord.getMinBufferSize() returned " + bufSize);
            return false;
        }
        // One read is 1024 samples per channel at 2 bytes each, so stereo gives 4096 bytes;
        // bufSize only sizes AudioRecord's internal buffer.
        bufferSize = (1024 * params.channels) << 1;

        pcmBuffer = new byte[bufferSize];
        frameSample.data = ByteBuffer.allocateDirect(pcmBuffer.length);

        audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, params.sampleRate,
                channelMode, AudioFormat.ENCODING_PCM_16BIT, bufSize);

        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            // A half-initialized AudioRecord is released and cleared so that reset does not act on
            // it.
            MediaFilter.releaseAudioRecord(tag, audioRecord);
            audioRecord = null;
            Log2.error(tag, "AudioRecord.getState() != AudioRecord.STATE_INITIALIZED");
            return false;
        }

        audioProcessor.setEchoCancelEnabled(true);
        audioProcessor.setNoiseSuppressEnabled(true);
        // The effects attach to the recorder's audio session, so they exist only after the
        // AudioRecord has been created.
        audioProcessor.attach(audioRecord.getAudioSessionId());
        com.cylara.acsdk.adapter.PlayerFeature.getInstance().openMicrophone(params);
        return super.prepare();
    }

    @Override
    protected void startCodec() {
        if (running) {
            return;
        }

        super.startCodec();
        MediaFilter.startRecording(tag, audioRecord);
    }

    @Override
    public void open(Bundle args) {
        AcsConfigEx.nativeSetRecordType(type, tag);

        // With szmg_pullAudio, super.open is skipped, so no codec or AudioRecord is set up here;
        // only the microphone is opened with the adjusted parameters.
        if (args.getBoolean("szmg_pullAudio")) {
            Log2.info(tag, "szmg_pullAudio call AcsPlayer.openMicrophone() directly.");
            final MediaInfo params = new MediaInfo().fromBundle(type, args);
            applyAudioParams(params);
            com.cylara.acsdk.adapter.PlayerFeature.getInstance().openMicrophone(params);
        } else {
            super.open(args);
        }
    }

    @Override
    protected void releaseOutput(MediaCodec codec, int index) {
        // Reads one PCM block into the freed codec input buffer; ib serves as scratch space for
        // the listener copy, and the positions are captured so that a failure can be logged.
        final ByteBuffer ib = codec.getInputBuffer(index);
        int length = audioRecord.read(pcmBuffer, 0, pcmBuffer.length);
        if (frameListener != null) {
            int position1 = ib.position();
            int limit1 = ib.limit();
            int capacity1 = ib.capacity();
            int position2 = frameSample.data.position();
            int limit2 = frameSample.data.limit();
            int capacity2 = frameSample.data.capacity();
            try {
                ib.clear();
                ib.put(pcmBuffer, 0, length).flip();
                frameSample.fillData(ib);
                frameListener.onFrame(type, frameSample);
            } catch (Exception e) {
                Log2.error(tag, e.toString());
                e.printStackTrace();
                int position3 = ib.position();
                int limit3 = ib.limit();
                int capacity3 = ib.capacity();
                int position4 = frameSample.data.position();
                int limit4 = frameSample.data.limit();
                int capacity4 = frameSample.data.capacity();
                Log2.debugf(tag, "buffer=(%d,%d,%d), (%d,%d,%d)", position1, limit1, capacity1, position3, limit3, capacity3);
                Log2.debugf(tag, "data=(%d,%d,%d), (%d,%d,%d)", position2, limit2, capacity2, position4, limit4, capacity4);
            }
        }
        // queueInput clears and refills ib from pcmBuffer, so the frame is submitted whether or
        // not the listener path failed.
        queueInput(index, ib, pcmBuffer, length);
    }

    @Override
    protected void queueInput(int index, ByteBuffer ib, byte[] fd, int length) {
        ib.clear();
        ib.put(fd, 0, length).flip();
        stats.onFrameIn();
        // The presentation time is elapsed milliseconds multiplied by 1000, in microseconds.
        codec.queueInputBuffer(index, 0, ib.limit(), Clock.elapsedMillis() * 1000L, 0);
    }

    /**
     * Runs only in forceSyncMode: each pass reads and queues one block, then reposts message 109
     * while not paused or stopped; an exception ends the loop.
     */
    private void readAudioFrame() {
        if (!stopped && forceSyncMode) {
            try {
                int length = audioRecord.read(pcmBuffer, 0, pcmBuffer.length);
                queueInputBuffer(pcmBuffer, length);

                if (!paused && !stopped) {
                    sendEmptyMessage(109);
                }
            } catch (Exception e) {
                Log2.error(tag, e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * A positive config value overrides the sample rate, channel count and bitrate; bitrate
     * otherwise defaults to 16, and codec is always set to 61.
     */
    private void applyAudioParams(MediaInfo params) {
        ixdevia.ixdevia.control.SdkSettings.MicConfig micCfg = ixdevia.ixdevia.control.SdkHelper.getSdkSettings().getMicConfig();

        if (micCfg.micSource > 0)
            params.sampleRate = micCfg.micSource;
        if (micCfg.micChannels > 0)
            params.channels = micCfg.micChannels;
        if (micCfg.micSampleRate > 0)
            params.bitrate = micCfg.micSampleRate;

        if (params.bitrate <= 0)
            params.bitrate = 16;

        params.codec = 61;

        Log2.info(tag, "sampleRate=" + micCfg.micSource + "," + params.sampleRate +
                " channels=" + micCfg.micChannels + "," + params.channels +
                " bitrate=" + micCfg.micSampleRate + "," + params.bitrate
        );
    }

    private void registerCallbacks() {
        listeners.put("setRecordCallback", new MicRecordCallbackCommand(this));
    }
}
