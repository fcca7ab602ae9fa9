/*
 * Connects a SurfaceView to the GL path of GlPlayer. Binding a view registers this class as its
 * holder callback, and each surface change is sent as message 105 with width, height and Surface,
 * which GlPlayer turns into the EGL output. Surface destruction sends 106, which makes GlPlayer
 * release the output surface.
 */
package com.cylara.acsdk.media.render;

import android.graphics.Rect;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cylara.acsdk.media.FilterListener;
import com.cylara.utils.Log2;

public final class GLSurfaceViewPlayer extends GlPlayer implements SurfaceHolder.Callback {
    private SurfaceView surfaceView;

    public GLSurfaceViewPlayer(FilterListener next) {
        super("GLSurfaceViewPlayer", next);
    }

    @Override
    void registerCallbacks() {
        // Sends 105 at once only when the bound view already has a valid surface; otherwise
        // surfaceChanged sends it later. Runs from bindView and from GlPlayer.onFrameIn.
        if (surfaceView != null) {
            Surface surface = surfaceView.getHolder().getSurface();
            if (surface != null && surface.isValid()) {
                Rect rect = surfaceView.getHolder().getSurfaceFrame();
                sendMessage(Message.obtain(null, 105, rect.width(), rect.height(), surface));
            }
        }
    }

    @Override
    protected void bindView(View v) {
        if (v instanceof SurfaceView) {
            if (v != surfaceView) {
                // Detaches the previous view first so only one holder keeps this callback.
                bindView(null);
                surfaceView = (SurfaceView) v;
                surfaceView.getHolder().addCallback(this);
                registerCallbacks();
            }
        } else if (surfaceView != null) {
            surfaceView.getHolder().removeCallback(this);
            surfaceView = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log2.info(tag, "surfaceCreated()");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log2.errorf(tag, "surfaceChanged(%d, %d)", width, height);
        sendMessage(Message.obtain(null, 105, width, height, holder.getSurface()));
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log2.info(tag, "surfaceDestroyed()");
        // Releases the EGL output surface through GlPlayer before the view's surface goes away.
        sendEmptyMessage(106);
    }
}
