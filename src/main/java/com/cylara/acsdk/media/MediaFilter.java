/*
 * Base filter that owns a MediaCodec, its track index, a 4096-byte direct scratch buffer and a
 * FrameStats named after the component tag. The static helpers put one guard around each lifecycle
 * call of MediaCodec, Camera, Surface and AudioRecord. Each guard logs before the call, times it
 * with elapsedRealtime and logs the duration. Any thrown Exception becomes a false or null result,
 * so callers branch on the return value instead of catching. Other helpers find codec
 * capabilities, copy MediaFormat values into FrameSample fields and convert between numeric track,
 * codec and mime codes.
 */
package com.cylara.acsdk.media;

import android.hardware.Camera;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Surface;

import com.cylara.acsdk.core.FrameSample;
import com.cylara.utils.Log2;

import java.nio.ByteBuffer;

/**
 * Base of MediaCodec backed filters; the static helpers wrap codec, camera and audio record calls with logging.
 */
abstract public class MediaFilter extends HandlerMediaComponent {
    public MediaCodec codec;
    public int trackIndex;
    public final ByteBuffer scratchBuffer = ByteBuffer.allocateDirect(4096);
    public final FrameStats stats;

    public MediaFilter(String name, int tidx, FilterListener listener) {
        super(name, tidx, listener);
        // Track index 1 gets an "a" prefix and every other index a "v"; the same index picks the
        // FrameStats freeze threshold.
        stats = new FrameStats((tidx == 1 ? "a" : "v") + this.tag, tidx);
    }

    protected boolean running;

    protected String getMime() {
        // Returns whatever the inherited savedState bundle holds under "mime".
        return savedState.getString("mime");
    }

    public static MediaCodec createDecoder(String mime) {
        try {
            MediaCodec codec = MediaCodec.createDecoderByType(mime);
            // MediaCodec.getName() exists only from API 18, so older releases log an empty name.
            // Any failure, including an unsupported mime, is logged and yields null, which callers
            // must check before use.
            Log2.info("MCFilter", "createDecoderByType(" + (Build.VERSION.SDK_INT < 18 ? "" : codec.getName()) + ", " + mime + ") = " + codec);
            return codec;
        } catch (Exception e) {
            Log2.error("MCFilter", e.toString());
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Encoder counterpart of createDecoder(): returns null on any failure, and the name is logged only on
     * API 18 and up.
     */
    public static MediaCodec createEncoder(String mime) {
        try {
            MediaCodec codec = MediaCodec.createEncoderByType(mime);
            Log2.info("MCFilter", "createEncoderByType(" + (Build.VERSION.SDK_INT < 18 ? "" : codec.getName()) + ", " + mime + ") = " + codec);
            return codec;
        } catch (Exception e) {
            Log2.error("MCFilter", e.toString());
            e.printStackTrace();
            return null;
        }
    }

    public static boolean startCodec(String tag, MediaCodec codec) {
        try {
            // elapsedRealtime counts milliseconds, so the second log line shows how long start()
            // blocked. A null codec throws NullPointerException inside the try and also ends as
            // false.
            long _t = SystemClock.elapsedRealtime();
            Log2.info(tag, "codec.start()");
            codec.start();
            Log2.info(tag, "codec.start(), t=" + (SystemClock.elapsedRealtime() - _t));
            return true;
        } catch (Exception e) {
            Log2.error(tag, e.toString());
            e.printStackTrace();
            return false;
        }
    }

    public static boolean stopCodec(String tag, MediaCodec codec) {
        try {
            long _t = SystemClock.elapsedRealtime();
            Log2.info(tag, "codec.stop()");
            // Same guard as startCodec(); false only says stop() threw, and nothing here changes
            // the codec afterwards.
            codec.stop();
            Log2.info(tag, "codec.stop(), t=" + (SystemClock.elapsedRealtime() - _t));
            return true;
        } catch (Exception e) {
            Log2.error(tag, e.toString());
            e.printStackTrace();
            return false;
        }
    }

    public static boolean flushCodec(String tag, MediaCodec codec) {
        try {
            long _t = SystemClock.elapsedRealtime();
            Log2.info(tag, "codec.flush()");
            // Same guard pattern; false means flush() threw, for example on a codec that was never
            // started.
            codec.flush();
            Log2.info(tag, "codec.flush(), t=" + (SystemClock.elapsedRealtime() - _t));
            return true;
        } catch (Exception e) {
            Log2.error(tag, e.toString());
            e.printStackTrace();
            return false;
        }
    }

    public static boolean releaseCodec(String tag, MediaCodec codec) {
        try {
            long _t = SystemClock.elapsedRealtime();
            Log2.info(tag, "codec.release()");
            // Same guard pattern; a true result means the codec must not be used again.
            codec.release();
            Log2.info(tag, "codec.release(), t=" + (SystemClock.elapsedRealtime() - _t));
            return true;
        } catch (Exception e) {
            Log2.error(tag, e.toString());
            e.printStackTrace();
            return false;
        }
    }

    public static boolean resetCodec(String tag, MediaCodec codec) {
        // MediaCodec.reset() was added in API 21, so older releases get false without the codec
        // being touched; false therefore means either unsupported or failed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                long _t = SystemClock.elapsedRealtime();
                Log2.info(tag, "codec.reset()");
                codec.reset();
                Log2.info(tag, "codec.reset(), t=" + (SystemClock.elapsedRealtime() - _t));
                return true;
            } catch (Exception e) {
                Log2.error(tag, e.toString());
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    public static boolean setCodecParameters(String tag, MediaCodec codec, Bundle params) {
        try {
            // Logs the bundle's contents but no timing, unlike the start, stop and release
            // wrappers.
            Log2.info(tag, "codec.setParameters() " + params);
            codec.setParameters(params);
            return true;
        } catch (Exception e) {
            Log2.error(tag, e.toString());
            e.printStackTrace();
            return false;
        }
    }

    public static boolean setCodecCallback(String tag, MediaCodec codec, MediaCodec.Callback callback) {
        try {
            Log2.info(tag, "codec.setCallback()");
            // No timing is logged; a thrown exception, such as from a null codec, turns into
            // false.
            codec.setCallback(callback);
            return true;
        } catch (Exception e) {
            Log2.error(tag, e.toString());
            e.printStackTrace();
            return false;
        }
    }

    public static boolean releaseSurface(String tag, Surface surface) {
        try {
            // A null or already invalid surface is skipped and still counts as success, so
            // releasing one surface twice returns true both times.
            if (surface != null && surface.isValid()) {
                Log2.info(tag, "surface.release()");
                surface.release();
            }
            return true;
        } catch (Exception e) {
            Log2.error(tag, e.toString());
            e.printStackTrace();
            return false;
        }
    }

    public static boolean startPreview(String tag, Camera camera) {
        try {
            long _t = SystemClock.elapsedRealtime();
            Log2.info(tag, "camera.startPreview()");
            // Camera calls use the same guard, so a null or already released camera logs the
            // exception and returns false.
            camera.startPreview();
            Log2.info(tag, "camera.startPreview(), t=" + (SystemClock.elapsedRealtime() - _t));
            return true;
        } catch (Exception e) {
            Log2.error(tag, e.toString());
            e.printStackTrace();
            return false;
        }
    }

    public static boolean stopPreview(String tag, Camera camera) {
        try {
            long _t = SystemClock.elapsedRealtime();
            Log2.info(tag, "camera.stopPreview()");
            camera.stopPreview();
            Log2.info(tag, "camera.stopPreview(), t=" + (SystemClock.elapsedRealtime() - _t));
            return true;
        } catch (Exception e) {
            Log2.error(tag, e.toString());
            e.printStackTrace();
            return false;
        }
    }

    public static boolean releaseCamera(String tag, Camera camera) {
        try {
            long _t = SystemClock.elapsedRealtime();
            Log2.info(tag, "camera.release()");
            // After a true result the Camera object must not be reused.
            camera.release();
            Log2.info(tag, "camera.release(), t=" + (SystemClock.elapsedRealtime() - _t));
            return true;
        } catch (Exception e) {
            Log2.error(tag, e.toString());
            e.printStackTrace();
            return false;
        }
    }

    public static boolean startRecording(String tag, AudioRecord audioRecord) {
        try {
            long _t = SystemClock.elapsedRealtime();
            Log2.info(tag, "audioRecord.startRecording()");
            // AudioRecord calls use the same guard; false means the call threw, and the record
            // state is left as it was.
            audioRecord.startRecording();
            Log2.info(tag, "audioRecord.startRecording(), t=" + (SystemClock.elapsedRealtime() - _t));
            return true;
        } catch (Exception e) {
            Log2.error(tag, e.toString());
            e.printStackTrace();
            return false;
        }
    }

    public static boolean stopRecording(String tag, AudioRecord audioRecord) {
        try {
            long _t = SystemClock.elapsedRealtime();
            Log2.info(tag, "audioRecord.stop()");
            audioRecord.stop();
            Log2.info(tag, "audioRecord.stop(), t=" + (SystemClock.elapsedRealtime() - _t));
            return true;
        } catch (Exception e) {
            Log2.error(tag, e.toString());
            e.printStackTrace();
            return false;
        }
    }

    public static boolean releaseAudioRecord(String tag, AudioRecord audioRecord) {
        try {
            long _t = SystemClock.elapsedRealtime();
            Log2.info(tag, "audioRecord.release()");
            audioRecord.release();
            Log2.info(tag, "audioRecord.release(), t=" + (SystemClock.elapsedRealtime() - _t));
            return true;
        } catch (Exception e) {
            Log2.error(tag, e.toString());
            e.printStackTrace();
            return false;
        }
    }

    public static MediaCodecInfo.CodecCapabilities findCodecCapabilities(String mime, boolean encoder) {
        // Before API 21 the static index-based MediaCodecList calls are used, and from 21 a
        // REGULAR_CODECS list is built. Either way the first codec whose encoder flag matches and
        // that lists the exact mime string wins, and null means none matched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            int numCodecs = MediaCodecList.getCodecCount();
            for (int i = 0; i < numCodecs; i++) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                if (codecInfo.isEncoder() == encoder) {
                    for (String type : codecInfo.getSupportedTypes()) {
                        if (type.equals(mime)) {
                            return codecInfo.getCapabilitiesForType(mime);
                        }
                    }
                }
            }
        } else {
            MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            for (MediaCodecInfo codecInfo : list.getCodecInfos()) {
                if (codecInfo.isEncoder() == encoder) {
                    for (String type : codecInfo.getSupportedTypes()) {
                        if (type.equals(mime)) {
                            return codecInfo.getCapabilitiesForType(mime);
                        }
                    }
                }
            }
        }
        return null;
    }

    private static int getIntFormat(MediaFormat format, String key) {
        // A missing key reads as 0, which fillVideoSample() treats as no crop or no stride through
        // its comparisons.
        if (format.containsKey(key)) {
            return format.getInteger(key);
        }
        return 0;
    }

    public static void fillVideoSample(MediaFormat format, FrameSample sample) {
        int colorFormat = getIntFormat(format, MediaFormat.KEY_COLOR_FORMAT);
        int cropLeft = getIntFormat(format, MediaFormat.KEY_CROP_LEFT);
        int cropTop = getIntFormat(format, MediaFormat.KEY_CROP_TOP);
        int cropRight = getIntFormat(format, MediaFormat.KEY_CROP_RIGHT);
        int cropBottom = getIntFormat(format, MediaFormat.KEY_CROP_BOTTOM);
        int width = getIntFormat(format, MediaFormat.KEY_WIDTH);
        int height = getIntFormat(format, MediaFormat.KEY_HEIGHT);
        int planeWidth = getIntFormat(format, MediaFormat.KEY_STRIDE);
        int planeHeight = getIntFormat(format, MediaFormat.KEY_SLICE_HEIGHT);
        // Crop edges are inclusive, so cropLeft 0 and cropRight 1919 give 1920; the crop is used
        // only when right exceeds left, and the result never exceeds KEY_WIDTH.
        if (cropRight > cropLeft) {
            width = Math.min(cropRight - cropLeft + 1, width);
        }
        if (cropBottom > cropTop) {
            height = Math.min(cropBottom - cropTop + 1, height);
        }
        sample.trackId = 2;
        sample.width = width;
        sample.height = height;
        // A missing stride reads 0, so planeWidth falls back to width; a stride of 2048 with width
        // 1920 keeps 2048. Slice height works the same way for planeHeight.
        sample.planeWidth = Math.max(width, planeWidth);
        sample.planeHeight = Math.max(height, planeHeight);
        // Only the two listed color formats get their own type codes; every other format,
        // including a missing key read as 0, maps to 109.
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar: // i420
                sample.type = 106;
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar: // nv12
                sample.type = 107;
                break;
            default:
                sample.type = 109;
                break;
        }
    }

    public static void fillAudioSample(MediaFormat format, FrameSample sample) {
        sample.trackId = 1;
        sample.type = 101;
        // Uses raw key strings; a format without them leaves sampleRate or channels at 0.
        sample.sampleRate = getIntFormat(format, "sample-rate");
        sample.channels = getIntFormat(format, "channel-count");
    }

    public static int toCodecType(int trackType) {
        // Track type 3 maps to 2 and 1 maps to 1; any other value becomes 0.
        if (trackType == 3) {
            return 2;
        } else if (trackType == 1) {
            return 1;
        }
        return 0;
    }

    public static int toTrackType(int codecType) {
        // Bit value 2 is tested before bit value 1, so codecType 3 maps to 3;
        // toTrackType(toCodecType(x)) returns x for x of 1 and 3.
        if ((codecType & 2) == 2) {
            return 3;
        } else if ((codecType & 1) == 1) {
            return 1;
        }
        return 0;
    }

    public static String mimeFromType(int mediaTypeAv) {
        // Listing default first has no effect on matching; any code other than the four listed
        // returns null.
        switch (mediaTypeAv) {
            default:
                return null;
            case 61:
                return MediaFormat.MIMETYPE_AUDIO_AAC;
            case 62:
                return MediaFormat.MIMETYPE_AUDIO_OPUS;
            case 31:
                return MediaFormat.MIMETYPE_VIDEO_AVC;
            case 32:
                return MediaFormat.MIMETYPE_VIDEO_HEVC;
        }
    }
}
