/*
 * Base for codec players that decode into an EGL input surface and draw each frame onto a view
 * surface with OpenGL. getSurface hands the codec EglRender's input surface, and deliverOutput
 * draws each video output with the current texture rotation. Message 105 attaches a view surface
 * and recomputes that rotation, while 106 releases the output surface. The EglRender lives from
 * onFrameIn to onFrameOut, and the saved "GLESYuv" flag picks a 2D or an external OES texture.
 */
package com.cylara.acsdk.media.render;

import android.content.res.Configuration;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Message;
import android.view.Surface;

import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.gles.EglRender;
import com.cylara.acsdk.media.FilterListener;
import com.cylara.acsdk.media.MediaHelper;
import com.cylara.acsdk.media.MemPool;
import com.cylara.acsdk.media.codec.CodecPlayer;
import com.cylara.utils.Log2;

import java.nio.ByteBuffer;

abstract class GlPlayer extends CodecPlayer {
    /**
     * Recomputed on each surface setup and used by every draw; it stays 0 until the first setup.
     */
    private int texRotation;
    private EglRender eglRender;
    /**
     * Size from the last setupSurface; comparing them picks the target orientation for the texture
     * rotation.
     */
    protected int viewWidth, viewHeight;
    /**
     * The view surface last handed to setupSurface.
     */
    Surface surface;

    public GlPlayer(String tag, FilterListener next) {
        super(tag, next);
        registerMessages();
    }

    abstract void registerCallbacks();

    private void registerMessages() {
        listeners.put("changeOrientation", new SizeChangeListener(this));
    }

    @Override
    protected void onFrameIn() {
        super.onFrameIn();
        eglRender = new EglRender();
        registerCallbacks();
    }

    @Override
    protected void onFrameOut() {
        eglRender.release();
        super.onFrameOut();
    }

    @Override
    public boolean handleMessage(Message message) {
        // A failure in either message is logged and answered with a reset request, and the message
        // still counts as handled; other codes fall through to the base class.
        switch (message.what) {
            case 105:
                try {
                    setupSurface((Surface) message.obj, message.arg1, message.arg2);
                } catch (Exception e) {
                    Log2.error(tag, e.toString());
                    e.printStackTrace();
                    requestReset();
                }
                return true;
            case 106:
                try {
                    renderFrame();
                } catch (Exception e) {
                    Log2.error(tag, e.toString());
                    e.printStackTrace();
                    requestReset();
                }
                return true;
        }
        return super.handleMessage(message);
    }

    @Override
    protected Surface getSurface() {
        // applyOrientation rewrites width and height in savedState before the input surface is
        // made; the surface is requested with true when GLESYuv is off.
        applyOrientation(savedState, getRotation());
        return eglRender.createInputSurface(!savedState.getBoolean("GLESYuv"));
    }

    protected void renderFrame() {
        if (eglRender != null) {
            eglRender.releaseOutputSurface();
        }
    }

    protected void updateTexRotation() {
        MediaInfo mi = new MediaInfo();
        mi.frameOrientation = frameOrientation;
        mi.orientation = getRotation();
        int nativeRotation = getFrameRotation();
        // A view wider than it is tall targets landscape, so 1920x1080 gives landscape while
        // 1080x1920 or a square gives portrait.
        int nativeTargetOrientation = viewWidth > viewHeight ?
                Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        texRotation = MediaHelper.nativeGetTexRotation(mi, nativeRotation, nativeTargetOrientation);
        Log2.info(tag, "nativeGetTexRotation(" +
                mi.frameOrientation + ":" + MediaHelper.orientationName(mi.frameOrientation) + ", " +
                mi.orientation + ":" + MediaHelper.orientationName(mi.orientation) + ", " +
                nativeRotation + ":" + MediaHelper.rotationName(nativeRotation) + ", " +
                nativeTargetOrientation + ":" + MediaHelper.orientationName(nativeTargetOrientation) + ") = " +
                texRotation + ":" + MediaHelper.glRotationName(texRotation)
        );
    }

    /**
     * The surface is bound only when a renderer exists and the surface is valid; size and rotation
     * are stored either way, so refreshSurface can replay them.
     */
    protected void setupSurface(Surface surface, int width, int height) {
        this.surface = surface;
        viewWidth = width;
        viewHeight = height;
        updateTexRotation();
        if (eglRender != null && surface.isValid()) {
            eglRender.setOutputSurface(surface, viewWidth, viewHeight);
        }
    }

    /**
     * Attaches the current view surface again on the player's thread (message 105).
     */
    void refreshSurface() {
        // Going through the handler means setupSurface runs inside handleMessage, with its error
        // handling and reset request.
        sendMessage(Message.obtain(null, 105, viewWidth, viewHeight, surface));
    }

    @Override
    protected void deliverOutput(ByteBuffer output, MediaCodec.BufferInfo info) {
        // Each output takes the next perf entry, if there is one. With an entry, stages 6 and 7
        // are recorded before drawing and 8 is reported after, then the entry is recycled. The
        // first-frame notice is sent only on this path. Audio outputs are not drawn.
        AcsStatistic.AcsPerf perf = perfQueue.poll();
        if (perf != null) {
            PlayerFeature.getInstance().recordPerf(perf, 6);
            PlayerFeature.getInstance().recordPerf(perf, 7);
            if (isVideo()) {
                eglRender.draw(output, texRotation);
            }
            PlayerFeature.getInstance().reportPerf(type, perf, 8);
            MemPool.recyclePerf(perf);

            if (outputFrameCount == 1) {
                PlayerFeature.getInstance().notifyFirstFrame();
            }
        } else {
            if (isVideo()) {
                eglRender.draw(output, texRotation);
            }
        }
    }

    @Override
    protected void onFormatChanged(MediaFormat format) {
        super.onFormatChanged(format);
        // With GLESYuv off, the output sample type is forced to 109 before the renderer learns the
        // input format.
        if (!savedState.getBoolean("GLESYuv")) {
            outputSample.type = 109;
        }
        eglRender.setInputFormat(outputSample.type);
        // The sample is adapted to the codec's color format on a separate copy, then its size and
        // pixel format go to EglRender as texture info, with the texture the frames arrive in.
        FrameSample sample = new FrameSample();
        sample.copyFrom(outputSample);
        sample.nativeTexAdaptColorFormat(format.getInteger(MediaFormat.KEY_COLOR_FORMAT));
        eglRender.setTexInfo(sample.width, sample.height, sample.type,
                savedState.getBoolean("GLESYuv") ? GLES20.GL_TEXTURE_2D : GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    private static void applyOrientation(Bundle output, int orientation) {
        // Nothing changes for a null bundle or an orientation of 0 or less. Other values are
        // stored, but only landscape and portrait reorder the size: with 1280x720 saved, portrait
        // gives width 720 and height 1280, and landscape keeps 1280x720.
        if (orientation <= 0 || output == null) {
            return;
        }
        output.putInt("orientation", orientation);
        int width = output.getInt("width");
        int height = output.getInt("height");
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            output.putInt("width", Math.max(width, height));
            output.putInt("height", Math.min(width, height));
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            output.putInt("width", Math.min(width, height));
            output.putInt("height", Math.max(width, height));
        }
    }
}
