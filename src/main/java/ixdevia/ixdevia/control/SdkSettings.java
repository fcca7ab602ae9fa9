/*
 * Holds the SDK's runtime settings as five nested groups (microphone, camera, session, performance
 * flags, rendering) plus three top-level switches, all as public mutable fields. The getters
 * return the live group objects, so a write made through a getter changes the shared settings
 * directly. applyPerfOptions copies per-channel performance values from a Bundle into the instance
 * returned by SdkHelper.getSdkSettings(). PerfFlags picks its legacy audio and video modes from
 * the device API level when it is constructed.
 */
package ixdevia.ixdevia.control;

import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;

public final class SdkSettings {
    private final MicConfig micConfig = new MicConfig();
    private final CameraConfig cameraConfig = new CameraConfig();
    private final SessionConfig sessionConfig = new SessionConfig();
    private final PerfFlags perfFlags = new PerfFlags();
    private final RenderOptions renderOptions = new RenderOptions();
    /**
     * Nothing in the SDK turns these on; an embedding app may.
     */
    public boolean adminSyncEnabled;
    public boolean inputBlocked;
    public boolean progressBarDisabled;

    /**
     * Each key missing from opts falls back to -1, the same default the constructors set. The
     * camera and microphone values are stored in CameraConfig.cameraPerf and MicConfig.micPerf,
     * not in the PerfFlags fields of those names.
     */
    public static void applyPerfOptions(Bundle opts) {
        SdkHelper.getSdkSettings().getPerfFlags().ctrlPerf = opts.getInt("enableCtrlPerf", -1);
        SdkHelper.getSdkSettings().getPerfFlags().audioPerf = opts.getInt("enableAudioPerf", -1);
        SdkHelper.getSdkSettings().getPerfFlags().videoPerf = opts.getInt("enableVideoPerf", -1);
        SdkHelper.getSdkSettings().getCameraConfig().cameraPerf = opts.getInt("enableCameraPerf", -1);
        SdkHelper.getSdkSettings().getMicConfig().micPerf = opts.getInt("enableMicrophonePerf", -1);
    }

    /**
     * Reads CameraConfig.cameraOn, so any code writing through getCameraConfig() changes the
     * answer.
     */
    public boolean isCameraOn() {
        return this.cameraConfig.cameraOn;
    }

    public boolean isPreviewReady() {
        return this.cameraConfig.cameraReady;
    }

    public boolean isAdminSyncEnabled() {
        return this.adminSyncEnabled;
    }

    /**
     * When true, touches on the video view reach only the UI callback, not the cloud phone.
     */
    public boolean isInputBlocked() {
        return this.inputBlocked;
    }

    public boolean isProgressBarDisabled() {
        return this.progressBarDisabled;
    }

    public RenderOptions getRenderOptions() {
        return this.renderOptions;
    }

    public CameraConfig getCameraConfig() {
        return this.cameraConfig;
    }

    public SessionConfig getSessionConfig() {
        return this.sessionConfig;
    }

    public MicConfig getMicConfig() {
        return this.micConfig;
    }

    public PerfFlags getPerfFlags() {
        return this.perfFlags;
    }

    public static class PerfFlags {
        public int micPerf;
        public int cameraPerf;
        public int videoPerf;
        public int audioPerf;
        public int ctrlPerf;
        public boolean glesYuv;

        public boolean isLegacyVideo;

        public boolean isLegacyAudio;

        /**
         * Legacy audio applies below API 21 and legacy video below API 23; on API 22, for example,
         * isLegacyAudio is false and isLegacyVideo is true.
         */
        public PerfFlags() {
            this.isLegacyAudio = Build.VERSION.SDK_INT < 21;
            this.isLegacyVideo = Build.VERSION.SDK_INT < 23;
            this.ctrlPerf = -1;
            this.audioPerf = -1;
            this.videoPerf = -1;
            this.cameraPerf = -1;
            this.micPerf = -1;
        }
    }

    public static class RenderOptions {
        public boolean transformEnabled;
    }

    public static class SessionConfig {
        public int sessionMode;
        public boolean enabled;
        public int sessionState;
        public int sessionType;
        public String sessionId;
        public int sessionLevel;
    }

    public static class CameraConfig {
        /**
         * Both Point fields are final, so callers update their x and y in place rather than
         * replacing the objects.
         */
        public final Point captureSize = new Point();
        /**
         * Starts at -1, like the PerfFlags defaults, until applyPerfOptions overwrites it.
         */
        public int cameraPerf = -1;
        /**
         * The device camera the native capture opens; 0 is the first (back) camera.
         */
        public int cameraId;
        public int cameraFps;
        public boolean cameraOn;
        public boolean cameraMirror;
        public boolean cameraReady;
        public boolean cameraFlip;
        public int cameraWidth;
        public int cameraHeight;
        public final Point previewSize = new Point();
    }

    public static class MicConfig {
        public int micSampleRate;
        public int micChannels;
        public int micSource;
        public int micPerf = -1;
        /**
         * The device microphone the native capture opens; 0 is the default one.
         */
        public int micId;
    }
}
