/*
 * Picks a video quality level from a table of media profiles by watching incoming video samples.
 * While sampling is not paused and no cooldown is running, each sample adds its byte size and a
 * per-sample tick delta to a window. Every two seconds the window's delay statistics drive a step
 * up, a step down or a drop to the lowest level, and a one-line fps, bitrate and delay summary
 * goes to onStatsLog. Choosing a profile group through setProfileGroup maps that group straight to
 * a level. Subclasses hear of level changes through onProfileChanged, but only after the first
 * sample has been counted.
 */
package acs.client.sdk.rtsa;

import android.os.SystemClock;

import com.huawei.rtsa.HRTSAEngineParam;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.utils.Log2;

abstract class BitrateAdapter {
    /**
     * Holds up to 240 delay samples per window; later samples are dropped, so the logged fps and
     * the statistics top out at that count.
     */
    private final SampleWindow window = new SampleWindow(60 << 2);
    /**
     * windowStartMs is 0 while no window is open; samples arriving before cooldownUntilMs are
     * ignored entirely, including for totals.
     */
    private long windowStartMs, cooldownUntilMs;
    private long bytesInWindow, totalBytes;
    private long packetCount;
    /**
     * setProfileGroup sets both groups together; reset puts requestedGroup at -1 before
     * re-applying the group.
     */
    private int currentGroup, requestedGroup;
    /**
     * Counts consecutive calm windows; two in a row are needed before stepping up.
     */
    private int stableTicks;
    private int levelCount, currentLevel;
    private boolean paused;
    private int avgDelay;

    /**
     * Starts a new session: clears totals and the window, reloads the profile count, re-applies
     * the previous group and blocks sampling for 5 s.
     */
    void reset() {
        windowStartMs = 0;
        bytesInWindow = 0;
        stableTicks = 0;
        totalBytes = packetCount = 0;
        window.clear();
        requestedGroup = -1;
        paused = false;

        levelCount = MediaProfiles.getProfileCount();
        final int grp = currentGroup;
        // Makes setProfileGroup treat grp as a change even if it is unchanged; an out-of-range grp
        // leaves currentGroup at -1.
        currentGroup = -1;
        setProfileGroup(grp);
        cooldownUntilMs = SystemClock.uptimeMillis() + 5000;
    }

    /**
     * Both pausing and resuming discard the partial window and restart the 5 s cooldown, while
     * totals and packetCount are kept.
     */
    void pause(boolean paused) {
        this.paused = paused;
        window.clear();
        bytesInWindow = 0;
        windowStartMs = 0;
        cooldownUntilMs = SystemClock.uptimeMillis() + 5000;
    }

    void updateVideoStats(HRTSAEngineParam.DownNetworkVideoStatics stats) {
        avgDelay = stats.avgdelay;
    }

    /**
     * Values outside 0..3, or equal to the current group, are ignored; with an empty profile table
     * the group is recorded without any level change.
     */
    void setProfileGroup(int profileGroup) {
        final int grp = profileGroup;
        if (grp != currentGroup && grp >= 0 && grp <= 3) {
            requestedGroup = grp;
            if (levelCount > 0) {
                // Example with levelCount 9: mid is 3, so group 1 gives level 2, group 2 gives 5
                // and group 3 gives 8.
                final int mid = levelCount / 3;
                int level;
                switch (grp) {
                    case 1:     level = mid - 1; break;
                    case 2:     level = (mid << 1) - 1; break;
                    case 3:     level = levelCount - 1; break;
                    // Group 0 starts at three quarters of the table before any sample (9 levels
                    // give 6). After samples have arrived the -1 is clamped to 0, so it restarts
                    // from the lowest level.
                    default:    level = (packetCount > 0) ? -1 : levelCount * 3 / 4; break;
                }
                // Also catches tables shorter than 3, where mid is 0 and groups 1 and 2 would give
                // -1.
                level = Math.max(level, 0);
                setLevel(level);
            }
            currentGroup = grp;
            Log2.info("NwStats",
                "profileLevels=" + levelCount + ", profileGroup=" + currentGroup + "," + currentLevel);
        }
    }

    // 每满 2 秒统计一次帧率、码率与传输延迟，并据此调整视频档位
    void onVideoSample(StreamSample sample) {
        long now = SystemClock.uptimeMillis();
        if (!paused) {
            if (now < cooldownUntilMs)
                return;

            if (windowStartMs <= 0)
                windowStartMs = now;

            long duration = now - windowStartMs;
            totalBytes += sample.data.remaining();
            packetCount += 1;
            bytesInWindow += sample.data.remaining();

            long[] ticks = sample.perf.ticks;
            // Per-sample delay is the gap between perf ticks 4 and 3. The log reports it in
            // milliseconds, and adjustProfile compares it with 300.
            long delta = ticks[4] - ticks[3];
            window.add(delta);

            if (duration >= 2000) {
                // Bytes times 8 over milliseconds gives kbit/s: 500000 bytes in 2000 ms gives
                // 4000000 / 2000 = 2000, logged as "2.00Mb". With 60 samples in 2000 ms, fps is
                // 30.
                long kbps = (bytesInWindow << 3) / duration;
                long fps = (window.count * 1000) / duration;

                // recompute divides by count, so an empty window skips it and leaves mean at 0.
                if (window.count > 0) {
                    window.recompute();
                    adjustProfile();
                }
                Log2.info("NwStats", window.toString());
                // Rounded up; above 1000 the delay is shown in seconds with two decimals, so 1500
                // becomes "1.50" with unit "s".
                int ms = (int)Math.ceil(window.mean);

                // Cleared after the log so the next sample opens a fresh window.
                window.clear();
                bytesInWindow = 0;
                windowStartMs = 0;

                final String unit = (ms > 1000) ? "s" : "ms";
                final String delay = (ms > 1000) ? String.format("%.2f", 1.0f * ms / 1000) :
                        String.valueOf(ms);
                if (kbps < 1000)
                    onStatsLog(String.format("fps:%d, br:%dKb, wifi:%s%s, raw:%d,%d,%d,%d",
                            fps, kbps, delay, unit, fps, kbps, ms, avgDelay));
                else
                    onStatsLog(String.format("fps:%d, br:%.2fMb, wifi:%s%s, raw:%d,%d,%d,%d",
                            fps, kbps / 1000.0f, delay, unit, fps, kbps, ms, avgDelay));
            }
        }
    }

    /**
     * Returns null when currentLevel is outside the table, for example while levelCount is 0.
     */
    MediaInfo currentMediaInfo() {
        if (currentLevel >= 0 && currentLevel < levelCount)
            return MediaProfiles.getProfile(currentLevel);
        return null;
    }

    /**
     * Out-of-range or unchanged levels are ignored, so stepping past either end does nothing.
     * Levels set before any sample, such as during reset, do not notify the subclass.
     */
    private void setLevel(int level) {
        if (level >= 0 && level < levelCount && level != currentLevel) {
            currentLevel = level;
            Log2.info("NwStats", "profileLevel=" + currentLevel);
            if (packetCount > 0)
                onProfileChanged(MediaProfiles.getProfile(currentLevel));
        }
    }

    /**
     * Decision order: more than one delay above 300 drops to level 0. Otherwise a coefficient of
     * variation of 0.8 or more steps down once, and 0.3 or less with no peak for two windows in a
     * row steps up once. Values between 0.3 and 0.8 keep stableTicks as it is. Single steps need
     * at least 10 samples.
     */
    private void adjustProfile() {
        int peakCount = 0;
        for (int i = 0; i < window.count; i++) {
            if (window.values[i] > 300)
                peakCount += 1;
        }
        // 仅在策略组为 0 或策略组尚未生效时自动调整
        if (requestedGroup == currentGroup && currentGroup != 0)
            return;
        if (peakCount > 1) {
            stableTicks = 0;
            resetToLowest();
            return;
        }

        if (window.coefVar >= 0.8f) {
            stableTicks = 0;
            if (window.count >= 10)
                stepDown();
        }
        else if (window.coefVar <= 0.3f) {
            if (peakCount > 0)
                stableTicks = 0;
            else {
                stableTicks += 1;
                if (stableTicks >= 2) {
                    stableTicks = 0;
                    if (window.count >= 10)
                        stepUp();
                }
            }
        }
    }

    private void stepDown() {
        setLevel(currentLevel - 1);
    }

    private void stepUp() {
        setLevel(currentLevel + 1);
    }

    private void resetToLowest() {
        setLevel(0);
    }

    abstract void onStatsLog(String message);

    abstract void onProfileChanged(MediaInfo info);

    /**
     * Fixed-capacity buffer. Call recompute after adding samples and before reading mean, stdDev,
     * coefVar or the ratios; it expects count above 0.
     */
    static class SampleWindow {
        final double[] values;
        int count;
        double mean, stdDev;
        double coefVar;
        double ratioWithinOneSd, ratioWithinTwoSd;

        SampleWindow(int size) {
            values = new double[size];
        }

        private double mean() {
            return sum() / count;
        }

        private double sum() {
            double sum = 0;
            for (int i = 0; i < count; i++) {
                sum += values[i];
            }
            return sum;
        }

        /**
         * Population variance: the sum of squared deviations is divided by count, not count - 1.
         */
        private double variance(double mean) {
            double sum = 0;
            for (int i = 0; i < count; i++) {
                sum += Math.pow(values[i] - mean, 2);
            }
            return sum / count;
        }

        private double stdDev(double mean) {
            double variance = variance(mean);
            return Math.sqrt(variance);
        }

        /**
         *  与被统计的数据分布有关。一般来说数据之间的差距越小，stdDev以及CV越小
         */
        private double coefficientOfVariation(double mean, double std_dev) {
            // Samples 10 and 30 give mean 20, stdDev 10 and CV 0.5, which causes neither a step up
            // nor a step down.
            return std_dev / mean;
        }

        /**
         * Zeroes the whole array, not just the used part.
         */
        void clear() {
            for (int i = 0; i < values.length; i++) {
                values[i] = 0;
            }
            count = 0;
            mean = stdDev = coefVar = 0;
            ratioWithinOneSd = ratioWithinTwoSd = 0;
        }

        /** 计算均值、标准差、变异系数，以及落在一倍和两倍标准差内的样本比例 */
        void recompute() {
            this.mean = mean();
            this.stdDev = stdDev(mean);
            this.coefVar = coefficientOfVariation(mean, stdDev);

            // Both range checks below use inclusive bounds.
            double minimum = mean - stdDev;
            double maximum = mean + stdDev;
            double minimum_;
            double maximum_;

            int withinRatioOneSd = 0;
            int withinRatioTwoSd = 0;
            for (int i = 0; i < count; i++) {
                if (values[i] >= minimum && values[i] <= maximum) {
                    withinRatioOneSd++;
                }
            }
            minimum_ = mean - stdDev * 2;
            maximum_ = mean + stdDev * 2;
            for (int i = 0; i < count; i++) {
                if (values[i] >= minimum_ && values[i] <= maximum_) {
                    withinRatioTwoSd++;
                }
            }

            this.ratioWithinOneSd = (double)withinRatioOneSd / count;
            this.ratioWithinTwoSd = (double)withinRatioTwoSd / count;
        }

        void add(double value) {
            if (count < values.length)
                values[count++] = value;
        }

        @Override
        public String toString() {
            return String.format("samples=%d, mean=%.2f, std_dev=%.2f, coef_var=%.2f, ratio=%.2f, %.2f",
                    count, mean, stdDev, coefVar, ratioWithinOneSd, ratioWithinTwoSd);
        }
    }
}
