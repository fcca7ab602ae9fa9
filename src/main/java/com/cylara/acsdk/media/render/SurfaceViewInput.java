/*
 * Routes key and touch input from a bound SurfaceView to the input layer and reports the view's
 * size. Binding sets the holder callback and the key and touch listeners. Each size change with
 * positive dimensions goes to AcsInput.setViewSize and updateSize.
 */
package com.cylara.acsdk.media.render;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cylara.acsdk.core.AcsInput;

public final class SurfaceViewInput extends ViewInput implements SurfaceHolder.Callback {
    public SurfaceViewInput() {
        super("SurfaceViewInput");
    }

    @Override
    protected void bindView(View v) {
        if (v instanceof SurfaceView) {
            if (v != view) {
                bindView(null);
                view = v;
                ((SurfaceView) view).getHolder().addCallback(this);
                view.setOnKeyListener(inputEx);
                view.setOnTouchListener(this);
            }
            // Runs on every bind, the same view included, so the current size is reported again; a
            // view not yet laid out has size 0 and is skipped.
            surfaceChanged(null, 0, view.getWidth(), view.getHeight());
        } else if (view != null) {
            ((SurfaceView) view).getHolder().removeCallback(this);
            view.setOnKeyListener(null);
            view.setOnTouchListener(null);
            view = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (width > 0 && height > 0) {
            AcsInput.setViewSize(width, height);
            updateSize(width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
