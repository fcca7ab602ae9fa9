/*
 * Static helpers for the legacy android.hardware.Camera API and for MediaCodec setup. The camera
 * probes open a camera by id, read its parameters and release it in a finally block, so each call
 * leaves the device free again. Callers that already hold an open Camera use the focus, zoom and
 * touch helpers instead; those map view coordinates into the camera's -1000..1000 area space and
 * edit a Parameters object. The codec methods build a MediaFormat from a MediaInfo plus Bundle
 * extras such as "mime", "sps", "pps" and "colorFormat". Each codec method logs the format and
 * returns false instead of throwing on any exception.
 */
package com.cylara.acsdk.media;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.cylara.acsdk.adapter.PlayerConfig;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.Log2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Inherits the native codec hooks and the orientation name formatters used below from MediaHelper.
 */
public final class CameraCodecUtils extends MediaHelper {
    /**
     * Returns the first camera id that opens, or -1 if none does; each camera is released again
     * before returning.
     */
    public static int findAvailableCameraId(int preferCameraId) {
        Camera camera = null;
        
        // The preferred id is tried first; if opening it throws, the loop below scans every id,
        // including this one again.
        try {
            camera = Camera.open(preferCameraId);
            if (camera != null) {
                return preferCameraId;
            }
        } catch (Exception e) {
            Log2.error("MediaHelper2", "Camera.open(" + preferCameraId + ") " + e.toString());
        } finally {
            // The finally block runs before the return above completes, so a successful probe
            // still releases the camera.
            if (camera != null) {
                camera.release();
            }
        }
        
        int cameraCount = Camera.getNumberOfCameras();
        int cameraId = -1;
        for (int i = 0; i < cameraCount; ++i) {
            camera = null;
            
            try {
                camera = Camera.open(i);
                if (camera != null) {
                    cameraId = i;
                    break;
                }
            } catch (Exception e) {
                Log2.error("MediaHelper2", "Camera.open(" + i + ") " + e.toString());
            } finally {
                if (camera != null) {
                    camera.release();
                }
            }
        }
        return cameraId;
    }
    
    /**
     * Only fixed-rate ranges (min equal to max, in thousandths of a frame per second) are
     * considered. For fps 30 with ranges {15000,15000}, {24000,30000} and {30000,30000}, the
     * middle one is skipped and the diffs are 15000 and 0, so 30 is returned. With no fixed range,
     * or if opening fails, the requested fps comes back unchanged.
     */
    public static int findClosestPreviewFps(int cameraId, int fps) {
        Camera camera = null;
        int itemFPS;
        // Starting the best diff at fps*1000 means a range must be strictly closer than zero fps
        // to win.
        int minFpsDiff = fps * 1000;
        int closestFps = minFpsDiff;
        try {
            camera = Camera.open(cameraId);
            List<int[]> localArray = camera.getParameters().getSupportedPreviewFpsRange();
            for (int[] arr : localArray) {
                if (arr[0] == arr[1]) {
                    itemFPS = Math.abs(fps * 1000 - arr[0]);
                    if (itemFPS < minFpsDiff) {
                        closestFps = arr[0];
                        minFpsDiff = itemFPS;
                    }
                }
            }
        } catch (Exception e) {
            // keep the best value found so far
        } finally {
            if (camera != null) {
                camera.release();
            }
        }
        // Integer division truncates, so a closest range of 29970 yields 29.
        return closestFps / 1000;
    }
    
    /**
     * The fallback result is the request in landscape order, and its width/height ratio is the
     * target. For 720x1280 the target is 1280/720 ≈ 1.778. A supported 1920x1080 then scores a
     * diff near 0 and wins over 640x480 (diff ≈ 0.444). Ties keep the earlier size because the
     * test is strictly less-than.
     */
    public static int[] findClosestPreviewSize(int cameraId, int expectWidth, int expectHeight) {
        int[] resultSize = new int[2];
        resultSize[0] = Math.max(expectWidth, expectHeight);
        resultSize[1] = Math.min(expectWidth, expectHeight);
        
        float sizeRatio = (float) resultSize[0] / resultSize[1];
        float itemRatio;
        // -1 marks "no candidate yet", so the first size is always accepted.
        float minRatioDiff = -1;
        Camera camera = Camera.open(cameraId);
        try {
            Camera.Parameters params = camera.getParameters();
            List<Camera.Size> sizes = params.getSupportedPreviewSizes();
            if (sizes == null || sizes.isEmpty()) {
                // With no supported list, the landscape-ordered request is returned as is.
                return resultSize;
            }
            for (Camera.Size size : sizes) {
                // The exact-match test uses the arguments as passed, not the swapped pair, so only
                // a size in the caller's own orientation matches here.
                if (size.width == expectWidth && size.height == expectHeight) {
                    resultSize[0] = size.width;
                    resultSize[1] = size.height;
                    return resultSize;
                }
                
                itemRatio = (float) size.width / size.height;
                itemRatio = Math.abs(itemRatio - sizeRatio);
                if (minRatioDiff < 0 || itemRatio < minRatioDiff) {
                    resultSize[0] = size.width;
                    resultSize[1] = size.height;
                    minRatioDiff = itemRatio;
                }
            }
        } finally {
            camera.release();
        }
        
        return resultSize;
    }
    
    /**
     * Combines the sensor mount angle with the current display rotation. For a back camera mounted
     * at 90 with the display at ROTATION_90: (90 - 90 + 360) % 360 = 0. For a front camera mounted
     * at 270 with ROTATION_0: (270 + 0) % 360 = 270, then (360 - 270) % 360 = 90.
     */
    public static int getCameraDisplayOrientation(Context context, int cameraId) {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int displayOrientation = wm.getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (displayOrientation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }

        int result;

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            // Adding 360 keeps the value non-negative before the modulo when the display rotation
            // exceeds the mount angle.
            result = (info.orientation - degrees + 360) % 360;
        }

        return result;
    }

    /**
     * Builds a square of areaScale*300 camera units around the touch point. A touch at (540, 960)
     * in a 1080x1920 preview maps to center (0,0), giving (-150,-150,150,150) at scale 1. Each
     * edge is clamped on its own, so near a border the square shrinks instead of shifting. A touch
     * at (0,0) gives (-1000,-1000,-850,-850).
     */
    public static Rect computeTouchFocusRect(float touchX, float touchY, float areaScale, int previewWidth, int previewHeight) {
        int areaSize = Float.valueOf(areaScale * 300).intValue(); //focusAreaSize
        // map the touch point into the camera's -1000..1000 coordinate space
        int centerX = (int) (touchX / previewWidth * 2000 - 1000);
        // The float division keeps sub-pixel precision; the int cast then truncates toward zero.
        int centerY = (int) (touchY / previewHeight * 2000 - 1000);
        RectF rectF = new RectF(clamp(centerX - areaSize / 2, -1000, 1000),
                clamp(centerY - areaSize / 2, -1000, 1000),
                clamp(centerX + areaSize / 2, -1000, 1000),
                clamp(centerY + areaSize / 2, -1000, 1000));

        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
    }

    /**
     * Euclidean distance between pointers 0 and 1, so the event must carry at least two pointers.
     */
    public static float getPointerDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * If both continuous-video and macro are supported, the isUSB flag picks between them.
     * Otherwise the first listed mode is used, and an empty string comes back when the camera
     * reports no modes, which callers must handle.
     */
    public static String chooseFocusMode(Camera camera, boolean isUSB) {
        List<String> focusModes = camera.getParameters().getSupportedFocusModes();
        if (focusModes != null && !focusModes.isEmpty()) {
            Log2.info("MediaHelper2", "getSupportedFocusModes() = " + focusModes.toString());
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
                    && focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                return isUSB ?
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
                        : Camera.Parameters.FOCUS_MODE_MACRO;
            } else {
                return focusModes.get(0);
            }
        }
        return "";
    }
    
    /**
     * Steps the zoom index by one within 0..getMaxZoom(). At either bound the value is unchanged
     * but is still written back to the camera.
     */
    public static void adjustZoom(Camera camera, boolean zoomIn) {
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.isZoomSupported()) {
            int maxZoom = parameters.getMaxZoom();
            int zoom = parameters.getZoom();
            if (zoomIn && zoom < maxZoom) {
                zoom++;
            } else if (!zoomIn && zoom > 0) {
                zoom--;
            }
            
            parameters.setZoom(zoom);
            camera.setParameters(parameters);
        } else {
            Log2.warn("MediaHelper2", "zoom not supported");
        }
    }
    
    /**
     * Uses a 300-unit focus square and a larger 450-unit metering square, each weighted 800 of the
     * 1..1000 range Camera.Area allows. The parameters are only edited and returned; the caller
     * must pass them to Camera.setParameters.
     */
    public static Camera.Parameters applyTouchFocus(View v, MotionEvent event, Camera.Parameters params) {
        int width = v.getWidth(), height = v.getHeight();
        Rect focusRect = computeTouchFocusRect(event.getX(), event.getY(), 1, width, height);
        Rect focusMeteringRect = computeTouchFocusRect(event.getX(), event.getY(), 1.5f, width, height);
        if (params.getMaxNumFocusAreas() > 0) {
            List<Camera.Area> focusAreas = new ArrayList<>();
            focusAreas.add(new Camera.Area(focusRect, 800));
            
            params.setFocusAreas(focusAreas);
        } else {
            Log2.warn("MediaHelper2", "focus areas not supported");
        }
        
        if (params.getMaxNumMeteringAreas() > 0) {
            List<Camera.Area> meteringAreas = new ArrayList<>();
            meteringAreas.add(new Camera.Area(focusMeteringRect, 800));
            params.setMeteringAreas(meteringAreas);
        } else {
            Log2.warn("MediaHelper2", "metering areas not supported");
        }
        
        // Macro focus mode is set even when focus areas are unsupported.
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
        
        return params;
    }
    
    private static int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }
    
    /**
     * The outer loop runs over levels from 4.2 down to 3.1, so the highest of those four levels
     * that the codec lists for the profile wins. This holds whatever order profileLevels uses.
     * Returns null if the profile is not listed at any of these levels.
     */
    private static MediaCodecInfo.CodecProfileLevel findCodecProfileLevel(MediaCodec avcEncoder, int profile) {
        List<Integer> levels = new ArrayList<>();
        levels.add(MediaCodecInfo.CodecProfileLevel.AVCLevel42);
        levels.add(MediaCodecInfo.CodecProfileLevel.AVCLevel41);
        levels.add(MediaCodecInfo.CodecProfileLevel.AVCLevel32);
        levels.add(MediaCodecInfo.CodecProfileLevel.AVCLevel31);

        MediaCodecInfo.CodecProfileLevel targetPL = null;
        MediaCodecInfo codecInfo = avcEncoder.getCodecInfo();
        String[] types = codecInfo.getSupportedTypes();
        MediaCodecInfo.CodecCapabilities codecCapabilities = null;
        for (String type : types) {
            codecCapabilities = codecInfo.getCapabilitiesForType(type);

            for (Integer xl : levels) {
                for (MediaCodecInfo.CodecProfileLevel pl : codecCapabilities.profileLevels) {
                    if (pl.profile == profile && pl.level == xl) {
                        return pl;
                    }
                }
            }
        }
        return targetPL;
    }
    
    /**
     * Builds a video decoder format and configures it through nativeConfigVideoDecoder with flag
     * 0, that is, as a decoder rendering to the surface.
     */
    public static boolean configureVideoDecoder(MediaCodec decoder, Surface surface, MediaInfo video, Bundle extra) {
        try {
            String sps = extra.getString("sps");
            String pps = extra.getString("pps");
            String mime = extra.getString("mime");
            if (TextUtils.isEmpty(mime)) {
                mime = decoder.getCodecInfo().getSupportedTypes()[0];
            }
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(mime, video.width,
                    video.height);
            // SPS and PPS are passed as strings under csd-0 and csd-1, and only when present, so a
            // stream without them relies on in-band parameter sets.
            if (!TextUtils.isEmpty(sps)) {
                mediaFormat.setString("csd-0", sps);
            }
            if (!TextUtils.isEmpty(pps)) {
                mediaFormat.setString("csd-1", pps);
            }
            int codecRotation = 0;
            // Only the key's presence matters; any value, even false, disables rotation and leaves
            // rotation-degrees unset.
            boolean disabledRotation = extra.containsKey("mediaCodecDisableRotation");
            if (!disabledRotation) {
                int displayRotation = PlayerConfig.getPeerDisplayRotation();
                codecRotation = nativeGetCodecRotation(video, displayRotation, PlayerFragment.activityAutoRotate());
                Log2.info("MediaHelper2", "nativeGetCodecRotation(" + video.frameOrientation + ":" + orientationName(video.frameOrientation) + ", "
                        + video.orientation + ":" + orientationName(video.orientation) + ", "
                        + displayRotation + ":" + rotationName(displayRotation) + ") = "
                        + codecRotation + ":" + glRotationName(codecRotation));
                // Maps the returned rotation code to degrees: 1 to 90, 2 to 180, 4 to 270, and any
                // other code to 0.
                switch (codecRotation) {
                    case 4:
                        mediaFormat.setInteger("rotation-degrees", 270);
                        break;
                    case 2:
                        mediaFormat.setInteger("rotation-degrees", 180);
                        break;
                    case 1:
                        mediaFormat.setInteger("rotation-degrees", 90);
                        break;
                    default:
                        mediaFormat.setInteger("rotation-degrees", 0);
                        break;
                }
            }
            Log2.info("MediaHelper2", "[configVideoDecoder] " + mediaFormat);
            nativeConfigVideoDecoder(decoder, mediaFormat, surface, 0);
            return true;
        } catch (Exception e) {
            Log2.error("MediaHelper2", e.toString());
            e.printStackTrace();
        }
        return false;
    }
    
    public static boolean configureAudioDecoder(MediaCodec decoder, MediaInfo audio, Bundle extra) {
        try {
            String mime = extra.getString("mime");
            if (TextUtils.isEmpty(mime)) {
                mime = decoder.getCodecInfo().getSupportedTypes()[0];
            }
            MediaFormat mediaFormat = MediaFormat.createAudioFormat(mime,
                    audio.sampleRate, audio.channels);
            // Opus needs codec-specific data built here, and the requested sample rate must be one
            // the decoder lists. For example, a 44100 stream against a list of 8000..48000 without
            // 44100 throws. The throw is caught below, so the method logs the supported list and
            // returns false.
            if (mime.equals("audio/opus")) {
                MediaCodecInfo.CodecCapabilities codecCapabilities = decoder.getCodecInfo()
                        .getCapabilitiesForType(mime);
                MediaCodecInfo.AudioCapabilities audioCapabilities = codecCapabilities.getAudioCapabilities();
                int[] sampleRates = audioCapabilities.getSupportedSampleRates();
                int targetSampleRate = audio.sampleRate;
                // When the codec reports no sample rates, the check is skipped and configuration
                // proceeds.
                if (sampleRates != null && sampleRates.length > 0) {
                    boolean sampleRateOk = false;
                    String sRates = "";
                    for (int rate : sampleRates) {
                        sRates += rate;
                        sRates += ",";
                        if (rate == targetSampleRate) {
                            sampleRateOk = true;
                        }
                    }

                    if (!sampleRateOk) {
                        throw new RuntimeException("[" + mime + "] getSupportedSampleRates=" + sRates + " sampleRate=" + targetSampleRate);
                    }
                }
                ByteBuffer csd0 = MediaInfo.createOpusCsd0Buffer(audio.channels, targetSampleRate);
                ByteBuffer csd1 = MediaInfo.createOpusCsd1Buffer();
                mediaFormat.setByteBuffer("csd-0", csd0);
                mediaFormat.setByteBuffer("csd-1", csd1);
            }
            Log2.info("MediaHelper2", "[configAudioDecoder] " + mediaFormat);
            // No surface is given, so decoded audio is read from the output buffers.
            decoder.configure(mediaFormat, null, null, 0);
            return true;
        } catch (Exception e) {
            Log2.error("MediaHelper2", e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Formats three "value:name" pairs, for example for logging the orientation inputs.
     */
    public static String describeOrientations(int orientation, int deviceOrientation, int displayRotation) {
        return orientation + ":" + orientationName(orientation)
                + ", " + deviceOrientation + ":" + orientationName(deviceOrientation)
                + ", " + displayRotation + ":" + rotationName(displayRotation);
    }
    
    /**
     * Configures an encoder for the given video. A profile of zero or less falls back to 2.
     * KEY_BIT_RATE is video.bitrate times 1000, so 2000 becomes 2,000,000. colorFormat is read
     * with Bundle.getInt, which yields 0 when the key is absent.
     */
    public static boolean configureAvcEncoder(MediaCodec avcEncoder, MediaInfo video, Bundle extra) {
        try {
            int profile = 2; // CodecProfileLevel.AVCProfileMain
            if (video.profile > 0) {
                profile = video.profile;
            }
            int colorFormat = extra.getInt("colorFormat");
            String mime = extra.getString("mime");
            if (TextUtils.isEmpty(mime)) {
                mime = avcEncoder.getCodecInfo().getSupportedTypes()[0];
            }
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(mime, video.width,
                    video.height);
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, video.bitrate * 1000);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, video.fps);
            MediaCodecInfo.CodecProfileLevel pl = findCodecProfileLevel(avcEncoder, profile);
            // Profile and level are set only when findCodecProfileLevel finds a supported pair;
            // otherwise the codec's defaults apply.
            if (pl != null) {
                mediaFormat.setInteger(MediaFormat.KEY_PROFILE, pl.profile);
                mediaFormat.setInteger(MediaFormat.KEY_LEVEL, pl.level);
            }
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, video.iframeInterval);
            mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
            Log2.info("MediaHelper2", "[configAvcEncoder] " + mediaFormat);
            avcEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return true;
        } catch (Exception e) {
            Log2.error("MediaHelper2", e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Configures an AAC-LC encoder; the bitrate field is scaled by 1000, so 64 becomes 64000.
     */
    public static boolean configureAacEncoder(MediaCodec aacEncoder, MediaInfo audio, Bundle extra) {
        try {
            String mime = extra.getString("mime");
            if (TextUtils.isEmpty(mime)) {
                mime = aacEncoder.getCodecInfo().getSupportedTypes()[0];
            }
            MediaFormat mediaFormat = MediaFormat.createAudioFormat(mime, audio.sampleRate, audio.channels);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, audio.bitrate * 1000);
            mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            Log2.info("MediaHelper2", "[configAacEncoder] " + mediaFormat);
            aacEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return true;
        } catch (Exception e) {
            Log2.error("MediaHelper2", e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null when no camera exists or JSON building fails.
     */
    public static JSONObject buildCameraCapabilitiesReport() {
        try {
            int nCameras = Camera.getNumberOfCameras();
            if (nCameras <= 0) {
                return null;
            }

            JSONObject data = new JSONObject();
            data.put("action", "reportCameraCapabilities");
            JSONArray array = new JSONArray();
            String parameterString;
            // A camera that fails to open is logged and skipped, so the array can be shorter than
            // the camera count. Its positions then no longer match camera ids.
            for (int i = 0; i < nCameras; ++i) {
                Camera camera = null;
                try {
                    camera = Camera.open(i);
                    // flatten() serializes every parameter into one semicolon-separated key=value
                    // string per camera.
                    parameterString = camera.getParameters().flatten();
                    array.put(parameterString);
                } catch (Exception e) {
                    Log2.error("MediaHelper2", e.toString());
                    e.printStackTrace();
                } finally {
                    if (camera != null) {
                        camera.release();
                    }
                }
            }
            data.put("data", array);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
