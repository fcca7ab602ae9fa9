package com.cylara.acsdk.media.source;

/**
 * The capture tail of the camera chain 204.
 */
public final class AlternateCaptureSource extends CaptureSource {
    public AlternateCaptureSource() {
        super("AlternateCaptureSource");
    }
}
