/*
 * Ties playback to the surface lifetime of the owning RtmpPlayerLayout: playback starts when the
 * surface is created and stops when it is destroyed. Size or format changes do nothing, so
 * playback keeps running across them.
 */
package com.cylara.acsdk.widget;

import android.view.SurfaceHolder;

import com.cylara.utils.Logger;

class PlayerSurfaceCallback implements SurfaceHolder.Callback {
    final RtmpPlayerLayout owner;

    PlayerSurfaceCallback(RtmpPlayerLayout owner) {
        this.owner = owner;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.info("RtmpPlayerLayout", "[surfaceCreated]" + holder);
        owner.startPlayback();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.info("RtmpPlayerLayout", "[surfaceDestroyed]" + holder);
        owner.stopPlayback();
    }
}
