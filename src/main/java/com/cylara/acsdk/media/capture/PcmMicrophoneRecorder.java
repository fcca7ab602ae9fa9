/*
 * Records 16-bit PCM from the microphone as a loop worker and passes each chunk of about 10 ms to
 * the next filter. onStart builds the AudioRecord from media settings read out of the saved bundle
 * and attaches echo cancellation and noise suppression to its audio session. start() and onStart
 * are both synchronized and share the started flag, so recording begins in whichever of them runs
 * second. step reuses one FrameSample and one direct buffer for every read, so their contents are
 * overwritten on the next step.
 */
package com.cylara.acsdk.media.capture;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.media.FilterListener;
import com.cylara.acsdk.media.LoopThread;
import com.cylara.acsdk.media.MediaFilter;
import com.cylara.acsdk.media.source.CaptureSource;
import com.cylara.utils.Logger;

import java.nio.ByteBuffer;

public final class PcmMicrophoneRecorder extends LoopThread {
    private final FrameSample frameSample = new FrameSample();
    private AudioRecord audioRecord;
    private final AudioProcessor sessionControl=new AudioProcessor();
    private boolean started;

    public PcmMicrophoneRecorder(FilterListener next) {
        super("MicrophoneRecorder2", 1, next);
    }

    @Override
    protected synchronized void onStart() {
        // The codec is forced to 101 before it is copied into the sample type and passed to
        // openMicrophone.
        MediaInfo config = new MediaInfo().fromBundle(type, savedState);
        config.codec = 101;
        final int channelConfig = config.channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        final int minBufparentSize = AudioRecord.getMinBufferSize(config.sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize reports unsupported rates or layouts as a negative code. Returning here
        // leaves audioRecord null, so step keeps sleeping and start() does nothing.
        if (minBufparentSize <= 0) {
            Logger.error(tag, "AudioRecord.getMinBufferSize() returned " + minBufparentSize);
            return;
        }
        // 10 ms of 16-bit PCM
        final int frameSize = config.channels * 2 * (config.sampleRate / 100);
        frameSample.trackId = type;
        frameSample.type = config.codec;
        frameSample.sampleRate = config.sampleRate;
        frameSample.channels = config.channels;
        frameSample.data = ByteBuffer.allocateDirect(frameSize);
        // The internal buffer uses the platform minimum, not frameSize; each read still asks for
        // only one frame.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, config.sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufparentSize);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            MediaFilter.releaseAudioRecord(tag, audioRecord);
            audioRecord = null;
            Logger.error(tag, "AudioRecord.getState() != AudioRecord.STATE_INITIALIZED");
            return;
        }
        sessionControl.setEchoCancelEnabled(true);
        sessionControl.setNoiseSuppressEnabled(true);
        // The effects need the session id, so they can only be attached after a successful
        // construction.
        sessionControl.attach( audioRecord.getAudioSessionId());
        if (next instanceof CaptureSource)
            PlayerFeature.getInstance().openMicrophone(config);
        // start() usually comes before this worker has made the AudioRecord.
        if (started)
            MediaFilter.startRecording(tag, audioRecord);
    }

    @Override
    protected void onStop() {
        // The effects are released before the recorder whose session they are attached to.
        sessionControl.release();
        MediaFilter.stopRecording(tag, audioRecord);
        MediaFilter.releaseAudioRecord(tag, audioRecord);
    }

    @Override
    protected void step() {
        // Until recording runs there is nothing to read: wait instead of spinning.
        if (audioRecord == null || audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the loop owner can still see the interruption.
                Thread.currentThread().interrupt();
            }
            return;
        }
        frameSample.data.clear();
        // A ByteBuffer read fills from position 0 without moving the position, so the count alone
        // marks the valid bytes.
        final int num = audioRecord.read(frameSample.data, frameSample.data.capacity());
        // Zero and negative error codes are dropped instead of being forwarded.
        if (num > 0) {
            frameSample.data.position(0).limit(num);
            next.process(frameSample);
        }
        Thread.yield();
    }

    @Override
    public void open(Bundle bundle) {
        super.open(bundle);
        // Runs after super.open so type and tag have already been set from the bundle.
        AcsConfigEx.nativeSetRecordType(type,tag);
    }

    @Override
    public synchronized void start() {
        started = true;
        // Null when onStart did not produce an initialized AudioRecord, or has not run yet.
        if (audioRecord != null) {
            MediaFilter.startRecording(tag, audioRecord);
        }
    }
}
