/*
 * Decides per frame, by track, what shouldDrop reports: track 1 uses the audio rule, track 2 the
 * video rule, and every other track gets true. Thresholds come from the engine's performance
 * config read once in the constructor, so later config changes are not seen.
 */
package zennorio.sdk.core.player;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;

public final class FrameDropper {
    private FrameDropper.DropState fpsMonitor;
    private AcsConfigEx.AcsCfgPerformance audioConfig = null;
    private MediaInfo mediaInfo = null;
    private long lastDropTime = 0L;

    public FrameDropper() {
        this.audioConfig = AcsConfigEx.getPerformance();
        this.mediaInfo = PlayerFeature.getInstance().readProfile(2);
        this.fpsMonitor = new FrameDropper.DropState();
        // A positive profile fps sets the interval by integer division, so 30 gives 33 and 60
        // gives 16; otherwise it stays at 33.
        int fps = this.mediaInfo.fps;
        if (fps > 0) {
            this.fpsMonitor.intervalMs = 1000 / fps;
        }

    }

    private boolean shouldDropVideo(FrameSample frame, int queueSize) {
        // Stream type 2 always returns false; otherwise the result is true while the queue is at
        // or below the video threshold.
        if (frame.perf.streamType == 2) {
            return false;
        } else {
            return queueSize <= this.audioConfig.vDirectDropThreshold;
        }
    }

    /**
     * With direct threshold 10, periodic threshold 5 and interval 200 ms: a queue of 12 returns
     * false and restamps; a queue of 7 returns false once 200 ms have passed since the last stamp,
     * true otherwise; a queue of 3 returns true. lastDropTime starts at 0, so the first mid-range
     * call always passes.
     */
    private boolean shouldDropAudio(FrameSample frame, int queueSize) {
        if (queueSize > this.audioConfig.aDirectDropThreshold) {
            this.lastDropTime = System.currentTimeMillis();
            return false;
        } else {
            if (queueSize > this.audioConfig.aPeriodicDropThreshold) {
                long now = System.currentTimeMillis();
                long elapsed = now - this.lastDropTime;
                if (elapsed > this.audioConfig.aPeriodicDropInterval) {
                    this.lastDropTime = now;
                    return false;
                }
            }
            return true;
        }
    }

    public boolean shouldDrop(FrameSample frame, int queueSize) {
        int trackId = frame.trackId;
        if (trackId == 1) {
            return this.shouldDropAudio(frame, queueSize);
        } else if (trackId == 2) {
            return this.shouldDropVideo(frame, queueSize);
        } else {
            return true;
        }
    }

    private static class DropState {
        private int frameCount;
        private long periodStart;
        private long intervalMs;
        private long lastAudioDrop;

        private DropState() {
            this.lastAudioDrop = 0L;
            this.periodStart = 0L;
            this.frameCount = 0;
            this.intervalMs = 33L;
        }
    }
}
