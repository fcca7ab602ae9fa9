/*
 * Counts session milestones in slots 1 to 8 of a nine-element array: each mark method adds one to
 * its slot, and each is method reports whether that slot is above zero. Slot 0 is never used.
 * reset zeroes every slot and is the only way a flag clears. Increments and reset lock on the
 * instance, while reads and toString take no lock.
 */
package acs.client.sdk.rtsa;

import com.cylara.utils.Log2;

final class StatusCounter {
    private int[] counters = new int[9];

    void markJoining() {
        increment(1);
    }

    void markJoined() {
        increment(2);
    }

    void markJoinFailed() {
        increment(3);
    }

    void markRspAudio() {
        increment(4);
    }

    void markRspVideo() {
        increment(5);
    }

    void markRemoteVideoStarting() {
        increment(6);
    }

    void markRemoteAudioStarting() {
        increment(7);
    }

    void markLeaving() {
        increment(8);
    }

    boolean isRemoteVideoStarting() {
        return isSet(6);
    }

    boolean isRemoteAudioStarting() {
        return isSet(7);
    }

    boolean isRspAudioFormat() {
        return isSet(4);
    }

    boolean isRspVideoFormat() {
        return isSet(5);
    }

    boolean isLeaveRequested() {
        return isSet(8);
    }

    void reset() {
        Log2.info("Status", "reset() " + toString());
        // Counts only go back to zero here, so every is* check stays true until reset.
        synchronized (this) {
            int i = 0;
            while (i < counters.length)
                counters[i++] = 0;
        }
    }

    private void increment(int index) {
        // The log line shows the counts as they were before this increment.
        Log2.info("Status", "set(" + index + ") " + toString());
        synchronized (this) {
            counters[index] += 1;
        }
    }

    private boolean isSet(int index) {
        return counters[index] > 0;
    }

    @Override
    public String toString() {
        // Slot 8 is not included in the text.
        return "joinRoom:" + counters[1] + "," + counters[2] + "," + counters[3] + ", rspFormat:" + counters[4] + "," + counters[5] +
                ", remoteStarting:" + counters[6] + "," + counters[7];
    }
}
