/*
 * Keeps one process-wide record of session connection timing, created by the holder class on the
 * first instance() call. The room listener stamps consumer-side fields with ClockSync local time.
 * Producer-side fields come from another record through copyFrom, or every field from a buffer
 * through readFrom. finish computes the first-frame time and applies the clock gap to consumer
 * times, and toJson packs everything into a report.
 */
package acs.client.sdk.rtsa;

import com.cylara.acsdk.core.AcsStatistic;

import java.nio.ByteBuffer;

import lombok.SneakyThrows;

import org.json.JSONObject;

final class SessionStatsHolder {
    static SessionStats instance() {
        return SessionStatsInstance.instance;
    }

    /**
     * Loaded only when instance() first runs, so the record is created once, lazily, without
     * explicit locking.
     */
    private static class SessionStatsInstance {
        static SessionStats instance = new SessionStats();
    }

    static class SessionStats {

        long wsConnStart;
        long wsConnEnd;
        long consumerStart;
        long consumerEnd;
        long remoteOnlineTime;
        long videoRequestTime;
        long producerStart;
        long producerEnd;
        long consumerMediaStart;
        long producerRspTime;
        long verifyTokenTime;
        long launchAppTime;
        long initEncoderTime;
        long initDecoderTime;
        long firstFrameTime;

        void reset() {
            wsConnStart = 0;
            wsConnEnd = 0;
            consumerStart = 0;
            consumerEnd = 0;
            remoteOnlineTime = 0;
            videoRequestTime = 0;
            producerStart = 0;
            producerEnd = 0;
            consumerMediaStart = 0;
            producerRspTime = 0;
            verifyTokenTime = 0;
            launchAppTime = 0;
            initEncoderTime = 0;
            initDecoderTime = 0;
            firstFrameTime = 0;
        }

        /**
         * Run once after the other stamps: calling it again would pass already adjusted times
         * through applyGap again. firstFrameTime becomes a duration since wsConnStart, not a
         * timestamp.
         */
        void finish() {
            final long now = ClockSync.getLocalTime();
            firstFrameTime = now - wsConnStart;
            SessionStatsHolder.instance().initDecoderTime = AcsStatistic.nativeStatsStreamingTime(5);
            consumerStart = ClockSync.applyGap(consumerStart);
            consumerEnd = ClockSync.applyGap(consumerEnd);
            remoteOnlineTime = ClockSync.applyGap(remoteOnlineTime);
            videoRequestTime = ClockSync.applyGap(videoRequestTime);
        }

        /**
         * Copies only producer-side fields and the app, token and encoder times; websocket,
         * consumer, decoder and first-frame fields keep their values.
         */
        void copyFrom(SessionStats other) {
            producerStart = other.producerStart;
            producerEnd = other.producerEnd;
            consumerMediaStart = other.consumerMediaStart;
            producerRspTime = other.producerRspTime;
            verifyTokenTime = other.verifyTokenTime;
            launchAppTime = other.launchAppTime;
            initEncoderTime = other.initEncoderTime;
        }

        @SneakyThrows
        JSONObject toJson(JSONObject json) {
            return json.put("wsConnTime", wsConnEnd - wsConnStart)
                    .put("consumer", consumerStart + "," + consumerEnd + "," +
                            consumerMediaStart + "," + videoRequestTime)
                    .put("producer", producerStart + "," + producerEnd + "," +
                            remoteOnlineTime + "," + producerRspTime)
                    .put("verifyTokenTime", verifyTokenTime)
                    .put("lauchAppTime", launchAppTime)
                    .put("initEncoderTime", initEncoderTime)
                    .put("initDecoderTime", initDecoderTime)
                    .put("firstFrameTime", firstFrameTime);
        }

        /**
         * Reads 15 longs (120 bytes) in field declaration order, using the buffer's byte order. A
         * shorter buffer throws partway through and leaves the earlier fields overwritten.
         */
        SessionStats readFrom(ByteBuffer bb) {
            wsConnStart = bb.getLong();
            wsConnEnd = bb.getLong();
            consumerStart = bb.getLong();
            consumerEnd = bb.getLong();
            remoteOnlineTime = bb.getLong();
            videoRequestTime = bb.getLong();
            producerStart = bb.getLong();
            producerEnd = bb.getLong();
            consumerMediaStart = bb.getLong();
            producerRspTime = bb.getLong();
            verifyTokenTime = bb.getLong();
            launchAppTime = bb.getLong();
            initEncoderTime = bb.getLong();
            initDecoderTime = bb.getLong();
            firstFrameTime = bb.getLong();
            return this;
        }
    }
}
