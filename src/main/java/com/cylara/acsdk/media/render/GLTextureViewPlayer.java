/*
 * Connects a TextureView's surface lifecycle to GlPlayer. When the surface becomes available or
 * changes size, the player posts message 105 carrying the width, height and a new Surface wrapping
 * the texture, and when it is destroyed it posts message 106. Each callback is then passed on to
 * next if next is itself a SurfaceTextureListener. bindView swaps the watched view, unhooking the
 * previous one first, and registerCallbacks posts the current surface at once when the view
 * already has one.
 */
package com.cylara.acsdk.media.render;

import android.graphics.SurfaceTexture;
import android.os.Message;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.cylara.acsdk.media.FilterListener;
import com.cylara.utils.Logger;

/*
 * 视频解码器GLES播放器
 */
public final class GLTextureViewPlayer extends GlPlayer implements TextureView.SurfaceTextureListener {
    private TextureView textureView;
    /**
     * Set only when next is itself a SurfaceTextureListener; each callback is forwarded to it
     * after this player handles it.
     */
    private TextureView.SurfaceTextureListener surfaceListener;

    public GLTextureViewPlayer(final FilterListener next) {
        super("GLTextureViewPlayer", next);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Logger.debugf(tag, "onSurfaceTextureAvailable(%d, %d)", width, height);
        sendMessage(Message.obtain(null, 105, width, height, new Surface(surfaceTexture)));
        if (surfaceListener != null) {
            surfaceListener.onSurfaceTextureAvailable(surfaceTexture, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Logger.info(tag, "onSurfaceTextureDestroyed()");
        sendEmptyMessage(106);
        // With no chained listener this returns true, letting TextureView release the
        // SurfaceTexture; otherwise the chained listener decides.
        return surfaceListener == null || surfaceListener.onSurfaceTextureDestroyed(surfaceTexture);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Logger.debugf(tag, "onSurfaceTextureSizeChanged(%d, %d)", width, height);
        sendMessage(Message.obtain(null, 105, width, height, new Surface(surfaceTexture)));
        if (surfaceListener != null) {
            surfaceListener.onSurfaceTextureSizeChanged(surfaceTexture, width, height);
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        if (surfaceListener != null) {
            surfaceListener.onSurfaceTextureUpdated(surfaceTexture);
        }
    }

    @Override
    void registerCallbacks() {
        // Covers a texture that existed before this listener was attached, posting its surface
        // with the view's current size if it is valid.
        if (textureView != null) {
            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            if (surfaceTexture != null) {
                Surface surface = new Surface(surfaceTexture);
                if (surface.isValid()) {
                    sendMessage(Message.obtain(null, 105, textureView.getWidth(), textureView.getHeight(), surface));
                }
            }
        }
    }

    @Override
    protected void bindView(View view) {
        if (view instanceof TextureView) {
            // Rebinding the same view does nothing; a new view first unbinds the old one through
            // the recursive null call, so only one TextureView is watched.
            if (view != textureView) {
                bindView(null);
                this.textureView = (TextureView) view;
                this.textureView.setSurfaceTextureListener(this);
                if (next instanceof TextureView.SurfaceTextureListener) {
                    surfaceListener = (TextureView.SurfaceTextureListener) next;
                }
                registerCallbacks();
            }
        } else if (textureView != null) {
            textureView.setSurfaceTextureListener(null);
            surfaceListener = null;
            textureView = null;
        }
    }
}
