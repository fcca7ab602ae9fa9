/*
 * Decodes straight onto a SurfaceView's surface and reacts to its holder callbacks: creation
 * resets the codec at once, a change requests a reset, and destruction sends message 101 only
 * while resetCount is zero or less.
 */
package com.cylara.acsdk.media.render;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cylara.acsdk.media.FilterListener;
import com.cylara.acsdk.media.codec.CodecPlayer;
import com.cylara.utils.Log2;

public final class SurfaceViewPlayer extends CodecPlayer implements SurfaceHolder.Callback {
    private SurfaceView surfaceView;


    public SurfaceViewPlayer(FilterListener next) {
        super("SurfaceViewPlayer", next);
    }

    @Override
    protected Surface getSurface() {
        return surfaceView != null ? surfaceView.getHolder().getSurface() : null;
    }

    @Override
    protected void bindView(View v) {
        if (v instanceof SurfaceView) {
            if (v != surfaceView) {
                bindView(null);
                surfaceView = (SurfaceView) v;
                surfaceView.getHolder().addCallback(this);
                Surface surface = getSurface();
                if (surface != null && surface.isValid()) {
                    requestReset();
                }
            }
        }  else if (surfaceView != null) {
            surfaceView.getHolder().removeCallback(this);
            surfaceView = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log2.info(tag, "surfaceCreated()");
        resetCodec(true);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log2.errorf(tag, "surfaceChanged(%d, %d)", width, height);
        requestReset();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log2.info(tag, "surfaceDestroyed(), resetCount:" + resetCount);
        if (resetCount <= 0) { sendEmptyMessage(101); }
    }
}
