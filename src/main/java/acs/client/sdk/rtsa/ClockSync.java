/*
 * Estimates the offset between the local clock and a remote one from up to three round-trip
 * samples, averaging round-trip time and offset over the samples kept. All state is static and
 * shared, reset clears it, and getSyncedTime subtracts the current offset from local time.
 */
package acs.client.sdk.rtsa;

import com.cylara.acsdk.core.Clock;
import com.cylara.utils.Log2;

public final class ClockSync {
    static long rtt;
    static long gapTime;
    static long[] rttSamples = new long[3];
    static long[] gapSamples = new long[3];
    static int count;

    public static long getSyncedTime() {
        return applyGap(getLocalTime());
    }

    public static synchronized void reset() {
        count = 0;
        rtt = -1;
        gapTime = 0;

        for (int i = 0; i < rttSamples.length; ++i) {
            rttSamples[i] = 0;
            gapSamples[i] = 0;
        }
    }

    public static long getLocalTime() {
        return Clock.now();
    }

    public static long applyGap(long localTime) {
        return localTime - gapTime;
    }

    public static synchronized boolean addSample(long localSend, long remoteRecv, long remoteSend) {
        long localRecv = getLocalTime();
        Log2.errorf("Clock", "t=%d, %d, %d, %d", localSend, remoteRecv, remoteSend, localRecv);
        // This is the round trip minus the remote's hold time, e.g. sent 1000, remote got 5010 and
        // replied 5012, received 1022: rtt = 22 - 2 = 20.
        long currentRtt = (localRecv - localSend) - (remoteSend - remoteRecv);
        // A sample with rtt outside 0..99 ms is dropped and leaves the state unchanged.
        if (currentRtt >= 0 && currentRtt < 100) {
            rttSamples[count] = currentRtt;
            // The offset assumes half the rtt was spent on the way out: 1000 + 10 - 5010 = -4000,
            // so applyGap adds 4000 to local time.
            gapSamples[count] = (localSend + (currentRtt >> 1)) - remoteRecv;
            count++;

            long rttTotal = 0;
            long gapTotal = 0;
            for (int i = 0; i < count; i++) {
                rttTotal += rttSamples[i];
                gapTotal += gapSamples[i];
            }
            rtt = rttTotal / count;
            gapTime = gapTotal / count;
            Log2.info("Clock", "mRtt=" + rtt + ", mGapTime="
                    + gapTime + ", rttList=[" + rttSamples[0]
                    + "," + rttSamples[1] + "," + rttSamples[2]
                    + "], gapTimeList=[" + gapSamples[0]
                    + "," + gapSamples[1] + "," + gapSamples[2] + "]");
        }
        // Returns true while fewer than three samples are kept.
        return count < rttSamples.length;
    }

    public static int truncateToInt(long value) {
        return (int) (value & 0x7FFFFFFF);
    }
}
