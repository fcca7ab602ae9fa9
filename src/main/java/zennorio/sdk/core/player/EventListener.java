package zennorio.sdk.core.player;

import android.hardware.Camera;

import com.cylara.acsdk.core.FrameSample;

import java.lang.ref.WeakReference;

/**
 * Capture events: the recorders report the camera and the microphone frames, PlayerDaemon the
 * start and end of each capture feature.
 */
public interface EventListener {
    void onRecordInit(int feature);

    void onRecordStop(int feature);

    void onCameraOpened(int cameraId, WeakReference<Camera> camera);

    void onCameraClosed(int cameraId);

    void onFrame(int feature, FrameSample frame);
}
