package acs.client.sdk.rtsa;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.core.MediaInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * One streaming session over the control channel: its start and release, the played tracks
 * (1 audio, 2 video) handed to the play callback, the recorded tracks handed to the record
 * callback, and the media requests to the producer.
 */
abstract class StreamSession extends StreamSessionBase {
    boolean audioReady, videoReady;
    AcsPlayer.PlayCallback callback;
    AcsPlayer.RecordCallback recordCallback;
    /** Bits of the recorded tracks the producer has opened (1 microphone, 2 camera). */
    private int recordTracks;
    /** The pause state last asked for; sent again once the producer has started streaming. */
    Boolean retryArgs;

    StreamSession(String name) {
        super(name);
    }

    public void start(Bundle bundle, Handler owner) {
        audioReady = videoReady = false;
        retryArgs = null;
        setup(bundle, owner);
    }

    /** Returns once the channel has closed, or after 1 s. */
    public void release() {
        closeSocket(1000);
    }

    /** Tells the producer why the session stops. */
    public void onConnectionError(int code, String msg) {
        sendStopStreamingWithError(code, msg);
    }

    protected void onClose(int code, String msg) {
    }

    @Override
    protected void onDisconnected(int code, String reason) {
        onClose(code, reason);
    }

    @Override
    final void onPacketReceived(StreamMessages.BinaryPacket packet) {
        onBinaryPacket(packet);
    }

    abstract void onBinaryPacket(StreamMessages.BinaryPacket packet);

    /** A track is played once its format has a codec; false leaves it as it was. */
    boolean setupTrack(int track, MediaInfo info) {
        if (info.codec <= 0) {
            return false;
        }
        callback.onMediaInit(track, info);
        if (track == 1) {
            audioReady = true;
        } else {
            videoReady = true;
        }
        return true;
    }

    void resetTrack(int track) {
        if (track == 1 ? audioReady : videoReady) {
            callback.onMediaDeinit(track);
        }
        if (track == 1) {
            audioReady = false;
        } else {
            videoReady = false;
        }
    }

    void openTrack(int track, JSONObject request) {
        recordTracks |= track;
        recordCallback.onRecordInit(track, request);
    }

    void refreshTrack(int track) {
        recordCallback.onRecordStart(track);
    }

    /** Only an opened track is closed. */
    void closeTrack(int track) {
        if ((recordTracks & track) != 0) {
            recordTracks &= ~track;
            recordCallback.onRecordDeinit(track);
        }
    }

    /** Asks the producer for the video format. */
    void requestMedia(MediaInfo info, int vencType, String token) {
        sendVideoFormatInfo(info, vencType, token);
    }

    /** Asks the producer for the audio format. */
    void applyProfile(MediaInfo info) {
        sendAudioFormatInfo(info);
    }

    @Override
    void sendPauseStreaming(boolean paused) {
        retryArgs = paused;
        super.sendPauseStreaming(paused);
    }

    void retry(Boolean paused) {
        if (paused != null && paused) {
            super.sendPauseStreaming(true);
        }
    }

    /** Waits up to ms for the messages already queued on the work handler to run. */
    void awaitPending(int ms) {
        if (workHandler == null || Looper.myLooper() == workHandler.getLooper()) {
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        if (workHandler.post(done::countDown)) {
            try {
                done.await(ms, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
