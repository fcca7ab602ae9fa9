/*
 * Routes key and touch input from a bound TextureView and reports its size. It never registers
 * itself as the view's texture listener, so its size callback runs from bindView, which calls it
 * directly. Sizes of zero are skipped.
 */
package com.cylara.acsdk.media.render;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;

import com.cylara.acsdk.core.AcsInput;

public final class TextureViewInput extends ViewInput implements TextureView.SurfaceTextureListener {
    public TextureViewInput() {
        super("TextureViewInput");
    }

    @Override
    protected void bindView(View v) {
        if (v instanceof TextureView) {
            if (v != view) {
                bindView(null);
                view = v;
                view.setOnKeyListener(inputEx);
                view.setOnTouchListener(this);
            }
            // Reports the size again on every bind, the same view included.
            onSurfaceTextureSizeChanged(null, view.getWidth(), view.getHeight());
        } else if (view != null) {
            view.setOnKeyListener(null);
            view.setOnTouchListener(null);
            view = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (width > 0 && height > 0) {
            AcsInput.setViewSize(width, height);
            updateSize(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release its SurfaceTexture.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
