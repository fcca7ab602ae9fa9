/*
 * Passes every sample on to the next filter and, when the open() params contain "rtmp_push_url",
 * also hands it to a single static RtmpPublisher. PublishSession's synchronized start/stop make
 * all instances share that publisher, start it once and stop it once. process() saves and restores
 * the sample buffer's position and limit around the publisher call so the next filter sees the
 * original view.
 */
package com.cylara.acsdk.media.rtmp;

import android.os.Bundle;

import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.BaseMediaComponent;
import com.cylara.acsdk.media.FilterListener;
import com.cylara.acsdk.rtmp.RtmpPublisher;

public class RtmpPublishFilter extends BaseMediaComponent {

    public interface PublishCallback {
        void onConnected();
        void onError(String class_name, int code, String msg);
    }

    /**
     * Static state is shared by every instance: opening any instance with a push URL starts the
     * publisher, and quitting any instance stops it for all.
     */
    static class PublishSession {
        private static final RtmpPublisher session = new RtmpPublisher();
        private static boolean started = false;

        static PublishCallback callback = null;

        public static synchronized void stop() {
            if (started) {
                started = false;
                callback = null;
                session.interrupt();
                session.quit();
            }
        }

        public static synchronized void start(Bundle params) {
            if (!started) {
                started = true;
                session.open(params);
                session.start();
            }
        }
    }

    private boolean rtmpPushEnabled = false;

    public RtmpPublishFilter(int srcType, FilterListener next) {
        super("RtmpPublishFilter", srcType, next);
        // Only source type 2 registers the "setCallback" listener.
        if (srcType == 2) registerCallback();
    }

    private void registerCallback() {
        listeners.put("setCallback", new com.cylara.acsdk.media.rtmp.CallbackSetter(this));
    }

    @Override
    public void open(Bundle format) {
        super.open(format);

        rtmpPushEnabled = format.containsKey("rtmp_push_url");
        if (rtmpPushEnabled)
            PublishSession.start(format);
    }

    @Override
    public void interrupt() {
        super.interrupt();
        PublishSession.session.interrupt();
    }

    @Override
    public void quit() {
        // Does not call super.quit; it only stops the shared session.
        PublishSession.stop();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        PublishSession.session.setEnabled(enabled);
    }

    @Override
    public boolean process(Object item) {
        if (!stopped && !paused) {
            if (rtmpPushEnabled) {
                final StreamSample sample = (StreamSample)item;
                // The publisher may move the buffer; the finally block restores position and limit
                // even if it throws.
                int limit = sample.data.limit();
                int offset = sample.data.position();

                try {
                    PublishSession.session.process(item);
                }
                finally {
                    sample.data.position(offset).limit(limit);
                }
            }
        }
        // Without a next filter the sample counts as accepted.
        return next != null ? next.process(item) : true;
    }
}
