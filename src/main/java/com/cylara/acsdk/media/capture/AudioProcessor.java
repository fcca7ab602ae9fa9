/*
 * Two flags chosen beforehand decide which platform effects attach creates and enables on a given
 * audio session, and only where the device reports the effect available. release frees whichever
 * were made.
 */
package com.cylara.acsdk.media.capture;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

/**
 * Echo cancelling and noise suppression on a recorder's audio session, where the device has them.
 */
final class AudioProcessor {
    private boolean echoCancel;
    private boolean noiseSuppress;
    private AcousticEchoCanceler echoCanceler;
    private NoiseSuppressor noiseSuppressor;

    void setEchoCancelEnabled(boolean enabled) {
        echoCancel = enabled;
    }

    void setNoiseSuppressEnabled(boolean enabled) {
        noiseSuppress = enabled;
    }

    void attach(int audioSessionId) {
        // The flags are read only here, so a change after attach takes effect at the next attach;
        // an effect whose create returns null is skipped.
        if (echoCancel && AcousticEchoCanceler.isAvailable()) {
            echoCanceler = AcousticEchoCanceler.create(audioSessionId);
            if (echoCanceler != null) echoCanceler.setEnabled(true);
        }
        if (noiseSuppress && NoiseSuppressor.isAvailable()) {
            noiseSuppressor = NoiseSuppressor.create(audioSessionId);
            if (noiseSuppressor != null) noiseSuppressor.setEnabled(true);
        }
    }

    /**
     * A second release, or one without attach, finds both fields null and does nothing.
     */
    void release() {
        if (echoCanceler != null) {
            echoCanceler.release();
            echoCanceler = null;
        }
        if (noiseSuppressor != null) {
            noiseSuppressor.release();
            noiseSuppressor = null;
        }
    }
}
