/*
 * Decodes onto the SurfaceTexture of a TextureView and takes that view's texture listener slot.
 * When the next filter is itself a SurfaceTextureListener, each callback is forwarded to it after
 * this player's own handling. Availability resets the codec at once, a size change requests a
 * reset, and destruction sends message 101 only while resetCount is zero or less.
 */
package com.cylara.acsdk.media.render;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.cylara.acsdk.media.FilterListener;
import com.cylara.acsdk.media.codec.CodecPlayer;
import com.cylara.utils.Log2;

public final class TextureViewPlayer extends CodecPlayer implements TextureView.SurfaceTextureListener {
    private TextureView textureView;
    /**
     * The next filter, kept only when it implements the listener interface; it is cleared on
     * unbind.
     */
    private TextureView.SurfaceTextureListener surfaceListener;

    public TextureViewPlayer(FilterListener next) {
        super("TextureViewPlayer", next);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log2.errorf(tag, "onSurfaceTextureAvailable(%d, %d)", width, height);
        resetCodec(true);
        if (surfaceListener != null) {
            surfaceListener.onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log2.errorf(tag, "onSurfaceTextureSizeChanged(%d, %d)", width, height);
        requestReset();
        if (surfaceListener != null) {
            surfaceListener.onSurfaceTextureSizeChanged(surface, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log2.info(tag, "onSurfaceTextureDestroyed(), resetCount:" + resetCount);
        if (resetCount <= 0) { sendEmptyMessage(101); }
        // Gives the next listener's answer, or true when there is no listener, which lets the view
        // release the texture.
        return  surfaceListener != null ? surfaceListener.onSurfaceTextureDestroyed(surface) : true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (surfaceListener != null) {
            surfaceListener.onSurfaceTextureUpdated(surface);
        }
    }

    @Override
    protected Surface getSurface() {
        if (textureView != null) {
            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            return  surfaceTexture != null ? new Surface(surfaceTexture) : null;
        } else {
            return null;
        }
    }

    @Override
    protected void bindView(View v) {
        if (v instanceof TextureView) {
            if (v != textureView) {
                bindView(null);
                textureView = (TextureView) v;
                textureView.setSurfaceTextureListener(this);
                if (next instanceof TextureView.SurfaceTextureListener) {
                    surfaceListener = (TextureView.SurfaceTextureListener) next;
                }
                // This surface only serves as a validity check and is released right after it.
                Surface surface = getSurface();
                if (surface != null && surface.isValid()) {
                    requestReset();
                }
                if (surface != null) {
                    surface.release();
                }
            }
        } else if (textureView != null) {
            textureView.setSurfaceTextureListener(null);
            surfaceListener = null;
            textureView = null;
        }
    }
}
