/*
 * Wraps a native EGL renderer handle. It draws either from a SurfaceTexture fed through an input
 * Surface it creates, or from a ByteBuffer, onto an output Surface set by the caller.
 * setOutputSurface must be called before draw does anything. createInputSurface(true) switches
 * draw to the texture path. release frees the Java-side input objects, then the output surface,
 * then the native handle. Texture creation, deletion and updateTexImage are GL calls, so they need
 * a GL context current on the calling thread.
 */
package com.cylara.acsdk.gles;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.view.Surface;

import java.nio.ByteBuffer;

public class EglRender {
    private final long mNativeHandle;
    protected SurfaceTexture surfaceTexture;
    protected Surface surface;
    protected int textureId;
    protected boolean outputReady;
    public static native void nativeClassInit();

    public EglRender() {
        // No shared EGL core (0) and no flags (0).
        this(0, 0);
    }

    public EglRender(long sharedEglCore, int flags) {
        mNativeHandle = nativeAlloc(sharedEglCore, flags);
    }

    public void release() {
        releaseSurfaces();
        releaseOutputSurface();
        nativeFree();
    }

    public void releaseSurfaces() {
        // The Surface is released before its SurfaceTexture. Each field is then nulled or zeroed,
        // so a repeated call skips work that is already done.
        if(surface != null){
            surface.release();
            surface = null;
        }
        if(surfaceTexture != null){
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if(textureId > 0){
            GlTextures.deleteTexture(textureId);
            textureId = 0;
        }
    }

    public void releaseOutputSurface() {
        nativeReleaseOutputSurface();
        outputReady = false;
    }

    public Surface createInputSurface(boolean autoTexture) {
        // With false, nothing is created and null is returned, so draw keeps using the buffer
        // path.
        if(autoTexture){
            textureId = GlTextures.generateTexture();
            surfaceTexture = new SurfaceTexture(textureId);
            surface = new Surface(surfaceTexture);
            return surface;
        } else {
            return null;
        }
    }

    public void setInputFormat(int format) {
        nativeSetInputFormat(format);
    }

    public void setOutputSurface(Surface surface, int width, int height) {
        nativeSetOutputSurface(surface, width, height);
        // This flag is what lets draw proceed. releaseOutputSurface clears it again.
        outputReady = true;
    }

    public void setTexInfo(int width, int height, int pixelFormat, int textureTarget) {
        nativeSetTexInfo(width, height, pixelFormat, textureTarget);
    }

    // draws from the input surface texture if one exists, else from the buffer
    public boolean draw(ByteBuffer buffer, int rotation) {
        // With no output surface, nothing is drawn and false is returned. drawAndSwap then skips
        // the swap.
        if(!this.outputReady)return false;
        if(null != surfaceTexture){
            // Takes the latest producer frame into the external texture before drawing.
            // GL_TEXTURE_EXTERNAL_OES is the target a SurfaceTexture binds to.
            surfaceTexture.updateTexImage();
            return nativeDrawTex(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId, rotation);
        }else{
            return nativeDrawBuffer(buffer, rotation);
        }
    }

    public boolean drawAndSwap(ByteBuffer buffer, int rotation) {
        // The && means buffers are swapped only when draw returned true.
        return draw(buffer, rotation) && nativeSwapBuffers();
    }

    public native void nativeDumpTexture(String filename, int target);

    public native void nativeMakeCurrent();
    public native boolean nativeDrawTex(int textureTarget, int textureId, int rotateDegress);
    public native boolean nativeDrawBuffer(ByteBuffer buffer, int rotateDegress);
    public native long nativeGetSharedEglCore();
    public native boolean nativeSwapBuffers();
    protected native void nativeFree();
    public native void nativeReleaseOutputSurface();
    public native void nativeSetInputFormat(int format);
    public native void nativeSetOutputSurface(Surface surface, int width, int height);
    public native void nativeSetTexInfo(int width, int height, int pixelFormat, int textureTarget);
    private static native long nativeAlloc(long sharedContext, int flags);
}
