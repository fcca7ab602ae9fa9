/*
 * Builds and runs an H.264 encoder chain from the session settings when a capture format is
 * reported, then forwards raw frames to it. onFormat reads the session config and, if the format
 * and sizes qualify, marks the controller active, picks a plain or RTMP-push filter set, fills a
 * format bundle with source and target size, rate and bitrate, and opens then starts chain 2.
 * onFrameData passes frames only while active, and stop tears the chain down once and clears the
 * flag.
 */
package com.cylara.acsdk.media;

import android.media.MediaFormat;
import android.os.Bundle;
import android.text.TextUtils;

import java.nio.ByteBuffer;

import ixdevia.ixdevia.control.SdkHelper;
import ixdevia.ixdevia.control.SdkSettings;

/**
 * Starts an encoder chain from the session settings once a frame format is known and feeds it raw frames.
 */
public final class StreamController {
    private final FilterManager encoder = new FilterManager();
    /**
     * Set by onFormat, cleared by stop; while false, incoming frames are dropped.
     */
    private boolean active = false;

    public void stop() {
        if (active) {
            active = false;
            // The flag is cleared first so onFrameData stops feeding the chain before it is
            // interrupted, quit and cleared in that order.
            encoder.interrupt(2);
            encoder.quit(2);
            encoder.clearChain(2);
        }
    }

    public void onFrameData(ByteBuffer data) {
        if (active) {
            encoder.process(2, data);
        }
    }

    public void onFormat(int width, int height, int format, int rotation) {
        SdkSettings.SessionConfig sessionConfig = SdkHelper.getSdkSettings().getSessionConfig();
        // A format of 0 is ignored, as is a config whose mode is not greater than a positive type.
        if (format != 0) {
            if (sessionConfig.sessionType > 0 && sessionConfig.sessionMode > sessionConfig.sessionType) {
                active = true;
                Bundle fmtSrc = new Bundle();
                // The encoder filters create their codec from "mime", as the capture chains' bundles
                // carry it.
                fmtSrc.putString("mime", MediaFormat.MIMETYPE_VIDEO_AVC);
                fmtSrc.putInt("src_format", format);
                fmtSrc.putInt("src_width", width);
                fmtSrc.putInt("src_height", height);
                fmtSrc.putInt("rotation", rotation);
                // An empty session id selects filter set 300; otherwise set 301 is used and the id
                // is passed on as the push URL.
                if (TextUtils.isEmpty(sessionConfig.sessionId)) {
                    encoder.createFilters(300);
                } else { // rtmp push encoder
                    encoder.createFilters(301);
                    fmtSrc.putString("rtmp_push_url", sessionConfig.sessionId);
                }
                // When enabled, the target is portrait, with the smaller side as width: mode 1280
                // and type 720 give 720x1280, and 1280x720 otherwise.
                if (sessionConfig.enabled) {
                    fmtSrc.putInt("width", Math.min(sessionConfig.sessionMode, sessionConfig.sessionType));
                    fmtSrc.putInt("height", Math.max(sessionConfig.sessionMode, sessionConfig.sessionType));
                } else {
                    fmtSrc.putInt("width", Math.max(sessionConfig.sessionMode, sessionConfig.sessionType));
                    fmtSrc.putInt("height", Math.min(sessionConfig.sessionMode, sessionConfig.sessionType));
                }
                // Frame rate comes from sessionLevel and bitrate from sessionState; the key-frame
                // interval is fixed at 2.
                fmtSrc.putInt("fps", sessionConfig.sessionLevel);
                fmtSrc.putInt("bitrate", sessionConfig.sessionState);
                fmtSrc.putInt("iframeInterval", 2);
                // The chain is opened with this bundle before it is started.
                encoder.openChain(2, fmtSrc);
                encoder.startChain(2);
            }
        }
    }
}
