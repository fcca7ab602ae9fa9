/*
 * Keeps per-sample timing stamps in AcsPerf as nine ticks indexed by stage, and hands them to
 * native code. markTick stamps one stage as it is reached. reportPerf stamps every stage from a
 * given index on with one shared current time and then calls nativeReport. recordDrop also records
 * the drop stage, and afterwards clears the record so it can be reused.
 */
package com.cylara.acsdk.core;

public final class AcsStatistic {
    public final static class AcsPerf {
        public int index = 0;
        public int streamType = 0;
        public int dropTab = 0;
        public int slotid = 0;
        public int datalen = 0;
        /**
         * Indexed by stage 0 to 8; markTick throws for a tab outside that range.
         */
        public long[] ticks = new long[9];

        /**
         * slotid is left unchanged here and in copyFrom.
         */
        public void reset() {
            this.index = 0;
            this.streamType = 0;
            this.dropTab = 0;
            this.datalen = 0;
            for (int i = 0; i < this.ticks.length; ++i) {
                this.ticks[i] = 0;
            }
        }

        public void copyFrom(AcsPerf src) {
            this.index = src.index;
            this.streamType = src.streamType;
            this.dropTab = src.dropTab;
            this.datalen = src.datalen;
            for (int i = 0; i < this.ticks.length; ++i) {
                this.ticks[i] = src.ticks[i];
            }
        }

        @Override
        public String toString() {
            return String.format("%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d",
                    index, streamType, datalen,
                    ticks[0], ticks[1], ticks[2], ticks[3], ticks[4], ticks[5], ticks[6], ticks[7], ticks[8],
                    dropTab);
        }
    }

    /**
     * Reports before resetting, so nativeReport is handed dropTab and the stamped ticks; the
     * caller's perf is zeroed afterwards.
     */
    public static void recordDrop(int streamType, AcsPerf perf, int dropTab) {
        perf.dropTab = dropTab;
        reportPerf(streamType, perf, dropTab);
        perf.reset();
    }

    /**
     * Stamps the stages from tab on with the current time, as the engine does when a sample leaves
     * a stage early.
     */
    public static void fillPerf(int streamType, AcsPerf perf, int tab) {
        fillTicks(perf, tab);
    }

    public static void markTick(AcsPerf perf, int tab) {
        perf.ticks[tab] = Clock.now();
    }

    /**
     * Reads the clock once, so stages start to 8 get equal ticks; a start of 9 or more stamps
     * nothing.
     */
    private static void fillTicks(AcsPerf perf, int start) {
        long currentTime = Clock.now();
        for (int i = start; i < 9; ++i) {
            perf.ticks[i] = currentTime;
        }
    }

    public static void reportPerf(int streamType, AcsPerf perf, int tab) {
        fillTicks(perf, tab);
        nativeReport(streamType, perf);
    }

    public static native void nativeClassInit();

    public static native void nativeReport(int streamType, AcsPerf perf);

    public static native void nativeThreadCheckerUpdate(String name, int mask);

    public static native String nativeThreadCheckerPrint(int mask);

    public static native void nativeStatsStreaming(int mask, long periodMs);

    public static native long nativeStatsStreamingTime(int mask);
}
