/*
 * Captures camera preview frames through the legacy android.hardware.Camera API and feeds them,
 * converted and rotated, into the MediaCodec encoder managed by AbstractCodecFilter. prepare first
 * resolves the camera id and sizes in configureCamera, then builds the encode parameters,
 * configures the codec, opens the camera and sets up a YuvFrameConverter from the chosen preview
 * format to the codec's color format; startCodec then starts the preview. Each preview frame
 * arrives in onPreviewFrame and is queued either directly or as pending, and queueInput copies,
 * converts and submits it with a microsecond timestamp. Preview view, zoom, focus and torch
 * requests arrive as handler messages, and reset tears down the camera, surfaces and converter
 * state.
 */
package com.cylara.acsdk.media.capture;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES11Ext;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.libyuv.LibYUV;
import com.cylara.acsdk.libyuv.YuvFrameConverter;
import com.cylara.acsdk.media.CameraCodecUtils;
import com.cylara.acsdk.media.FilterListener;
import com.cylara.acsdk.media.MediaFilter;
import com.cylara.acsdk.media.StreamController;
import com.cylara.acsdk.media.TouchEvent;
import com.cylara.acsdk.media.codec.AbstractCodecFilter;
import com.cylara.utils.AppInitializer;
import com.cylara.utils.Log2;
import zennorio.sdk.core.player.EventListener;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * The camera callbacks implemented here are registered in prepare and handleTouch, so they fire
 * only while a camera is open.
 */
public final class CameraRecorder extends AbstractCodecFilter
        implements Camera.ErrorCallback, Camera.PreviewCallback, Camera.AutoFocusCallback {
    private SurfaceView surfaceView;
    private Surface surface;
    private SurfaceTexture surfaceTexture;

    /**
     * Preview size is what the camera delivers and is always landscape (width >= height); output
     * size is what the encoder receives after rotation, and the two can differ.
     */
    private int previewWidth;
    private int previewHeight;
    private int previewFormat;
    private int outputWidth;
    private int outputHeight;
    private int colorFormat;

    private final YuvFrameConverter yuvHelper = new YuvFrameConverter();
    /**
     * Staging buffer that is non-null only when a preview frame is larger than an output frame;
     * see configureCamera and queueInput.
     */
    private ByteBuffer yuvBuffer;
    private final StreamController yuvConverter = new StreamController();

    private Camera camera;
    private int cameraId;
    /**
     * Degrees passed to the converter: 270 for the front camera and 90 otherwise, set in prepare.
     */
    private int yuvRotation;
    /**
     * reset releases the surface only when this is true.
     */
    private boolean ownsSurface;
    private boolean autoFocusContinuous;
    /**
     * Pointer distance from the previous pinch event, compared in handleTouch to decide the zoom
     * direction.
     */
    private float lastPinchDistance;
    EventListener cameraListener;

    public CameraRecorder(FilterListener listener) {
        super("CameraRecorder", 2, listener);
        registerMessageHandlers();

        // The color format is picked once per instance and reused across every prepare, including
        // the one after processInput recreates the codec.
        colorFormat = pickColorFormat(MediaFormat.MIMETYPE_VIDEO_AVC);
    }

    @Override
    protected void onFrameOut() {
        super.onFrameOut();

        // Passing null detaches the SurfaceView callback so the view is no longer tracked.
        setPreviewView(null);
    }

    @Override
    protected void reset() {
        super.reset();

        if (camera != null) {
            // The preview is stopped before the camera is released, and the listener hears
            // onCameraClosed only when a camera was actually open.
            MediaFilter.stopPreview(tag, camera);
            MediaFilter.releaseCamera(tag, camera);
            camera = null;

            if (cameraListener != null) {
                cameraListener.onCameraClosed(cameraId);
            }
        }

        if (ownsSurface) {
            MediaFilter.releaseSurface(tag, surface);
        }

        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }

        // Dropping yuvBuffer here is safe because configureCamera reallocates it on the next
        // prepare.
        yuvConverter.stop();
        yuvBuffer = null;
    }

    /**
     * Rebuilds from scratch: reset closes the camera, the old codec is released, a fresh encoder
     * is created for the same MIME type, and messages 100 and 102 are posted to the base handler.
     */
    @Override
    protected void processInput() {
        reset();

        Log2.info(tag, "re-create MediaCodec");
        MediaFilter.releaseCodec(tag, codec);
        codec = MediaFilter.createEncoder(getMime());

        sendEmptyMessage(100);
        sendEmptyMessage(102);
    }

    /**
     * Handles this class's messages 104 to 108, then always delegates to super so the base message
     * handling still runs for every message, these included.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 104:
                setPreviewView((View) msg.obj);
                break;
            case 105:
                requestSync();
                break;
            case 106:
                switchTorch(msg.arg1 != 0);
                break;
            case 107:
                handleKey((KeyEvent) msg.obj);
                break;
            case 108:
                handleTouch((TouchEvent) msg.obj);
                break;
            default:
                break;
        }

        return super.handleMessage(msg);
    }

    @Override
    protected boolean prepare() {
        try {
            // Must run first: applyEncodeParams reads cameraId, outputWidth and outputHeight,
            // which configureCamera sets.
            configureCamera(savedState);
            // Parameters are read from savedState, adjusted, and written back together with
            // colorFormat so that configure sees the final values.
            MediaInfo params = new MediaInfo().fromBundle(type, savedState);
            applyEncodeParams(params);
            params.toBundle(type, savedState);
            savedState.putInt("colorFormat", colorFormat);

            if (!configure(savedState)) {
                return false;
            }

            // Must run before the surfaceTexture check below, because it creates surfaceTexture
            // when no SurfaceView is bound.
            Object target = createPreviewSurface();
            camera = Camera.open(cameraId);
            // Throws when neither YV12 nor NV21 is supported; the catch below turns that into a
            // false return.
            previewFormat = findPreviewFormat(camera);

            int srcFourcc = YuvFrameConverter.mapFormatFromImage(previewFormat);
            int dstFourcc = YuvFrameConverter.mapFormatFromCodec(colorFormat);
            yuvHelper.setSource(srcFourcc, previewWidth, previewHeight);
            yuvHelper.setDestination(dstFourcc, outputWidth, outputHeight);

            yuvRotation = isFrontCamera(cameraId) ? 270 : 90;

            Log2.debugf(tag, "YUVHelper: %s(%dx%d) -> %s(%dx%d) yuvRotation: %d",
                    LibYUV.fourccName(srcFourcc), previewWidth, previewHeight,
                    LibYUV.fourccName(dstFourcc), outputWidth, outputHeight,
                    yuvRotation);

            Camera.Parameters cp = camera.getParameters();
            cp.setPreviewFormat(previewFormat);
            cp.setPreviewSize(previewWidth, previewHeight);

            // The Camera API expresses frame rates in thousandths, so 15 fps becomes the fixed
            // range 15000 to 15000.
            int fpsRange = params.fps * 1000;
            cp.setPreviewFpsRange(fpsRange, fpsRange);

            // Without a view, frames reach the encoder only through the callback buffer on the
            // offscreen texture; with a SurfaceView, the holder displays the preview and the same
            // buffer callback also feeds the encoder.
            if (surfaceTexture != null) {
                // Only one callback buffer is supplied, and onPreviewFrame hands it back after
                // each frame, so at most one frame is in flight.
                camera.addCallbackBuffer(new byte[LibYUV.frameSize(previewWidth, previewHeight)]);
                camera.setPreviewCallbackWithBuffer(this);
                camera.setPreviewTexture(surfaceTexture);
            } else {
                if (surfaceView != null) {
                    camera.addCallbackBuffer(new byte[LibYUV.frameSize(previewWidth, previewHeight)]);
                    camera.setPreviewCallbackWithBuffer(this);
                }

                if (target instanceof SurfaceHolder) {
                    camera.setPreviewDisplay((SurfaceHolder) target);
                } else if (target instanceof SurfaceTexture) {
                    camera.setPreviewTexture((SurfaceTexture) target);
                }
            }

            //如果是后置默认开启自动聚焦
            if (!isFrontCamera(cameraId)) {
                String focusMode = CameraCodecUtils.chooseFocusMode(camera, autoFocusContinuous);
                // An empty string means no suitable focus mode was found, so the camera keeps its
                // current one.
                if (!focusMode.isEmpty()) cp.setFocusMode(focusMode);
            }

            camera.setParameters(cp);
            camera.setErrorCallback(this);

            int cameraRotation = CameraCodecUtils.getCameraDisplayOrientation(AppInitializer.getContext(), cameraId);
            camera.setDisplayOrientation(cameraRotation);
            com.cylara.acsdk.adapter.PlayerFeature.getInstance().openCamera(cameraId, params);

            // super.prepare runs only after the camera is fully configured; any exception above
            // makes prepare return false.
            return super.prepare();
        } catch (Exception e) {
            Log2.info(tag, e.toString());
            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected void startCodec() {
        // The guard keeps a second call from starting the preview again or firing onCameraOpened
        // twice.
        if (running) {
            return;
        }

        super.startCodec();
        MediaFilter.startPreview(tag, camera);
        // The stream controller gets the raw preview geometry and rotation, not the encoder output
        // size.
        yuvConverter.onFormat(
                previewWidth, previewHeight,
                YuvFrameConverter.mapFormatFromImage(previewFormat),
                yuvRotation);

        if (cameraListener != null) {
            // Listeners receive a WeakReference so that holding it does not keep the camera object
            // alive after reset.
            cameraListener.onCameraOpened(cameraId, new WeakReference<>(camera));
        }

        int maxFps = ixdevia.ixdevia.control.SdkHelper.getSdkSettings().getCameraConfig().cameraFps;

        // A positive cameraFps setting also starts a dump named dump.264 at that rate; otherwise
        // nothing is dumped.
        if (maxFps > 0)
            dataHelper.startDump("dump.264", maxFps);
    }

    /**
     * Called after the autoFocus started in handleTouch; it switches the camera back to
     * continuous-video focus when autoFocusContinuous is set, and to macro focus otherwise.
     */
    @Override
    public void onAutoFocus(boolean success, Camera cam) {
        Camera.Parameters cp = cam.getParameters();
        String focusMode = (autoFocusContinuous ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO : Camera.Parameters.FOCUS_MODE_MACRO);
        cp.setFocusMode(focusMode);
        cam.setParameters(cp);
        Log2.info(tag, "onAutoFocus=" + success + ", currentFocusMode=" + cp.getFocusMode());
    }

    @Override
    public void onError(int error, Camera camera) {
        Log2.error(tag, "[Camera.onError] error=" + error);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            // The buffer is returned to the camera even when stopped; without that, the single
            // callback buffer would be lost and no further frames would arrive.
            if (!stopped) {
                if (forceSyncMode) {
                    queueInputBuffer(data, data.length);
                } else {
                    queueInputPending(data, data.length);
                }
            }

            camera.addCallbackBuffer(data);
        } catch (Exception e) {
            Log2.error(tag, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void open(Bundle args) {
        super.open(args);
        AcsConfigEx.nativeSetRecordType(type, tag);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Acts only on a real change, then posts message 106, which runs switchTorch with the new
        // state.
        if (paused != enabled) {
            super.setEnabled(enabled);
            sendMessage(Message.obtain(null, 106, enabled ? 1 : 0, 0));
        }
    }

    /**
     * Instead of filling a freed input buffer here, the index is kept in pendingInputIndices,
     * because the frame data arrives later from the camera callback.
     */
    @Override
    protected void releaseOutput(MediaCodec codec, int index) {
        pendingInputIndices.add(index);
    }

    @Override
    protected void queueInput(int index, ByteBuffer ib, byte[] data, int length) {
        // When the preview frame is larger than the codec buffer, for example 1920x1080 against
        // 1280x720, it is staged in yuvBuffer first; otherwise ib itself is staged and then
        // overwritten by the conversion.
        ByteBuffer tmp = yuvBuffer != null ? yuvBuffer : ib;
        tmp.clear();
        tmp.put(data, 0, length).flip();

        yuvConverter.onFrameData(tmp);
        yuvHelper.convert(tmp, ib, yuvRotation);
        stats.onFrameIn();

        // The presentation time is elapsed milliseconds multiplied by 1000, since MediaCodec
        // expects microseconds.
        codec.queueInputBuffer(index, 0, ib.limit(), Clock.elapsedMillis() * 1000L, 0);
    }

    /**
     * Derives the camera id, preview size and output size from the bundle and the SDK camera
     * config, and allocates yuvBuffer. For example, with w=720 and h=1280, the requested preview
     * is 1280x720 before snapping to the closest supported size, and the output is 720x1280 with
     * cameraFlip or 1280x720 without it.
     */
    private void configureCamera(Bundle config) {
        int preferCameraId = config.getInt("cameraId");
        cameraId = CameraCodecUtils.findAvailableCameraId(preferCameraId);
        Log2.info(tag, "preferCameraId(" + preferCameraId + ") = " + cameraId);
        // Writes back the id actually chosen, which can differ from the preferred one.
        config.putInt("cameraId", cameraId);

        int w = config.getInt("width");
        int h = config.getInt("height");

        Point frontPreviewSize;
        Point backPreviewSize;
        ixdevia.ixdevia.control.SdkSettings.CameraConfig cameraCfg = ixdevia.ixdevia.control.SdkHelper.getSdkSettings().getCameraConfig();

        // A positive size from the config for the current camera facing overrides the bundle's
        // width and height.
        if (isFrontCamera(cameraId)) {
            frontPreviewSize = cameraCfg.previewSize;
            if (frontPreviewSize.x > 0 && frontPreviewSize.y > 0) {
                w = frontPreviewSize.x;
                h = frontPreviewSize.y;
                Log2.info(tag, "frontPreviewSize=" + w + "," + h);
            }
        } else {
            backPreviewSize = cameraCfg.captureSize;
            if (backPreviewSize.x > 0 && backPreviewSize.y > 0) {
                w = backPreviewSize.x;
                h = backPreviewSize.y;
                Log2.info(tag, "backPreviewSize=" + w + "," + h);
            }
        }

        autoFocusContinuous = cameraCfg.cameraMirror;

        previewWidth = Math.max(w, h);
        previewHeight = Math.min(w, h);


        int[] previewSize = CameraCodecUtils.findClosestPreviewSize(
                cameraId, previewWidth, previewHeight);

        Log2.debugf(tag, "preferPreviewSize(%dx%d) = %dx%d",
                previewWidth, previewHeight, previewSize[0], previewSize[1]);


        previewWidth = previewSize[0];
        previewHeight = previewSize[1];

        // The output size comes from the unsnapped w and h, so it can differ from the supported
        // preview size chosen above.
        outputWidth = cameraCfg.cameraFlip
                ? Math.min(w, h)
                : Math.max(w, h);
        outputHeight = cameraCfg.cameraFlip
                ? Math.max(w, h)
                : Math.min(w, h);


        int previewFrameSize = LibYUV.frameSize(previewWidth, previewHeight);
        int outputFrameSize = LibYUV.frameSize(outputWidth, outputHeight);

        yuvBuffer = (previewFrameSize > outputFrameSize)
                ? ByteBuffer.allocateDirect(previewFrameSize)
                : null;
        Log2.info(tag, "i1=" + previewFrameSize + ", i2=" + outputFrameSize + ", yuvBuffer=" + yuvBuffer);
    }

    /**
     * Binding a different SurfaceView first detaches the old one through the recursive null call;
     * a null or non-SurfaceView argument only detaches. Message 103 is posted only after a new
     * view is attached.
     */
    private void setPreviewView(View view) {
        if (view instanceof SurfaceView) {
            if (view != surfaceView) {
                setPreviewView(null);
                surfaceView = (SurfaceView) view;
                surfaceView.getHolder().addCallback(surfaceCallback);
                sendEmptyMessage(103);
            }
        } else {
            if (surfaceView != null) {
                surfaceView.getHolder().removeCallback(surfaceCallback);
                surfaceView = null;
            }
        }
    }

    /**
     * Prefers the bound SurfaceView's holder; otherwise it creates an offscreen SurfaceTexture
     * stored in surfaceTexture, which prepare checks and reset releases.
     */
    private Object createPreviewSurface() {
        if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
            throw new RuntimeException("Unsupported operation");
        }

        Object objPreview;
        if (surfaceView != null) {
            Log2.info(tag, "[createPreviewSurface] = previewView");
            objPreview = surfaceView.getHolder();
        } else {
            surfaceTexture = new SurfaceTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            Log2.info(tag, "[createPreviewSurface] = surfaceTexture");
            objPreview = surfaceTexture;
        }
        return objPreview;
    }

    private void registerMessageHandlers() {
        listeners.put("reqIframe", new ReqIframeCommand(this));
        listeners.put("bindCameraView", new BindCameraViewCommand(this));
        listeners.put("onKey", new KeyCommand(this));
        listeners.put("onTouch", new TouchCommand(this));
        listeners.put("setRecordCallback", new SetRecordCallbackCommand(this));
    }

    /**
     * Whichever of YV12 or NV21 appears first in the camera's supported list wins.
     */
    private static int findPreviewFormat(Camera camera) {
        Camera.Parameters params = camera.getParameters();
        List<Integer> formats = params.getSupportedPreviewFormats();

        // First supported format that is YV12 or NV21
        for (Integer current : formats) {
            if (current == ImageFormat.YV12 || current == ImageFormat.NV21) {
                return current;
            }
        }

        throw new RuntimeException("Preview format not found");
    }

    /**
     * A positive config value overrides fps and bitrate. Otherwise the defaults are 15 fps,
     * bitrate 1200 and an I-frame interval of 3, and fps is snapped to the closest supported
     * preview rate. Width and height come from the output size, so configureCamera must run first.
     */
    private void applyEncodeParams(MediaInfo params) {
        ixdevia.ixdevia.control.SdkSettings.CameraConfig cameraCfg = ixdevia.ixdevia.control.SdkHelper.getSdkSettings().getCameraConfig();
        int fps = cameraCfg.cameraWidth;
        if (fps > 0) params.fps = fps;
        if (params.fps <= 0) params.fps = 15;
        params.fps = CameraCodecUtils.findClosestPreviewFps(cameraId, params.fps);

        int bitrate = cameraCfg.cameraHeight;
        if (bitrate > 0) params.bitrate = bitrate;
        if (params.bitrate <= 0) params.bitrate = 1200;

        if (params.iframeInterval <= 0) params.iframeInterval = 3;

        params.width = outputWidth;
        params.height = outputHeight;

        params.codec = 31;
    }

    private void handleKey(KeyEvent e) {
        int code = e.getKeyCode();
        // Custom key codes: 1000 zooms in, 1001 zooms out
        if (code == 1000) {
            CameraCodecUtils.adjustZoom(camera, true);
        } else if (code == 1001) {
            CameraCodecUtils.adjustZoom(camera, false);
        }
    }

    /**
     * Does nothing without an open camera; enabling stops the preview and the encoder, while
     * disabling posts message 103 after 100 ms.
     */
    private void switchTorch(boolean enabled) {
        if (camera != null) {
            if (enabled) {
                MediaFilter.stopPreview(tag, camera);
                MediaFilter.stopCodec(tag, codec);
            } else {
                sendEmptyMessageDelayed(103, 100L);
            }
        }
    }

    /**
     * Camera id 1 is treated as the front camera, which drives rotation, focus setup and touch
     * handling.
     */
    private static boolean isFrontCamera(int cameraId) {
        return cameraId == 1;
    }

    /**
     * Touch is ignored for the front camera. One pointer triggers tap-to-focus, ending in
     * onAutoFocus; two or more pointers pinch-zoom one step per move event in the direction the
     * distance changed. The event is recycled in every case.
     */
    private void handleTouch(TouchEvent ev) {
        if (isFrontCamera(cameraId)) {
            return;
        }

        try {
            if (ev.motionEvent.getPointerCount() == 1) {
                camera.cancelAutoFocus();
                Camera.Parameters cp = camera.getParameters();
                cp = CameraCodecUtils.applyTouchFocus(ev.view, ev.motionEvent, cp);
                camera.setParameters(cp);
                camera.autoFocus(this);
            } else {
                switch (ev.motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                        lastPinchDistance = CameraCodecUtils.getPointerDistance(ev.motionEvent);
                        break;
                    case MotionEvent.ACTION_MOVE: {
                        float distance = CameraCodecUtils.getPointerDistance(ev.motionEvent);
                        if (distance > lastPinchDistance) {
                            CameraCodecUtils.adjustZoom(camera, true);
                        } else if (distance < lastPinchDistance) {
                            CameraCodecUtils.adjustZoom(camera, false);
                        }
                        lastPinchDistance = distance;
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            Log2.error(tag, e.toString());
            e.printStackTrace();
        } finally {
            ev.recycle();
        }
    }

    /**
     * The callback holds this recorder and is added to or removed from the bound SurfaceView's
     * holder by setPreviewView.
     */
    private final SurfaceHolder.Callback surfaceCallback = new PreviewSurfaceCallback(this);
}
