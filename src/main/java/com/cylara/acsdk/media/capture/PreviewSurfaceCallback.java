/*
 * Turns surface events of the bound preview into empty messages posted to the recorder, so the
 * restart work is done on the recorder's thread.
 */
package com.cylara.acsdk.media.capture;

import android.view.SurfaceHolder;

/**
 * Restarts the capture (message 103) on the bound preview's new or resized surface.
 */
class PreviewSurfaceCallback implements SurfaceHolder.Callback {
    final CameraRecorder owner;

    PreviewSurfaceCallback(CameraRecorder recorder) {
        owner = recorder;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        owner.sendEmptyMessage(103);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        owner.sendEmptyMessage(103);
    }

    /**
     * Nothing is posted when the surface is destroyed.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
