/*
 * Forwards bitrate adapter callbacks to its StreamConsumer: a profile change becomes work message
 * 1111, which applyLocalInfo handles, and stats logs go to the caller as code 20.
 */
package acs.client.sdk.rtsa;

import android.os.Message;

import com.cylara.acsdk.core.MediaInfo;

/**
 * Consumer-specific bitrate/stats listener that extends {@link BitrateAdapter}.
 */
class ConsumerBitrateListener extends BitrateAdapter {
    final StreamConsumer consumer;

    ConsumerBitrateListener(StreamConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    void onProfileChanged(MediaInfo info) {
        consumer.workHandler.sendMessage(Message.obtain(null, 1111, info));
    }

    @Override
    void onStatsLog(String metrics) {
        consumer.sendCode(20, metrics);
    }
}
