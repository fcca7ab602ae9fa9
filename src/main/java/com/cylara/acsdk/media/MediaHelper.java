/*
 * Static helpers for the media pipeline: log names for rotation and orientation codes, display
 * sizes packed into longs, AAC ADTS headers and their sample-rate index, and a Matrix that rotates
 * and scales a frame onto a surface. Display queries go through the application context held by
 * AppInitializer. The remaining rotation and decoder setup work is declared native.
 */
package com.cylara.acsdk.media;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.cylara.acsdk.core.MediaInfo;
import com.cylara.utils.AppInitializer;
import com.cylara.utils.WindowManagerUtils;
import com.cylara.utils.Log2;

import java.nio.ByteBuffer;

public class MediaHelper
{
    /**
     * Codes 0–3 follow Surface.ROTATION_0 to ROTATION_270; any other value gives ROTATION_UNKNOWN.
     */
    public static String rotationName(int rotation)
    {
        switch (rotation) {
            case 0:
                return "ROTATION_0";
            case 1:
                return "ROTATION_90";
            case 2:
                return "ROTATION_180";
            case 3:
                return "ROTATION_270";
        }
        return "ROTATION_UNKNOWN";
    }

    /**
     * 0, 1, 8 and 9 match ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, PORTRAIT, REVERSE_LANDSCAPE
     * and REVERSE_PORTRAIT.
     */
    public static String screenName(int rotation)
    {
        switch (rotation) {
            case 0:
                return "SCREEN_LANDSCAPE";
            case 1:
                return "SCREEN_PORTRAIT";
            case 8:
                return "SCREEN_REVERSE_LANDSCAPE";
            case 9:
                return "SCREEN_REVERSE_PORTRAIT";
        }
        return "SCREEN_UNKNOWN";
    }

    public static String orientationName(int orientation)
    {
        switch (orientation) {
            case 0:
                return "ORIENTATION_NORMAL";
            case 1:
                return "ORIENTATION_PORTRAIT";
            case 2:
                return "ORIENTATION_LANDSCAPE";
        }
        return "ORIENTATION_UNKNOWN";
    }

    public static String glRotationName(int rot)
    {
        switch (rot) {
            case 0:
                return "GLPROG_ROTATION_0";
            case 1:
                return "GLPROG_ROTATION_90";
            case 2:
                return "GLPROG_ROTATION_180";
            case 4:
                return "GLPROG_ROTATION_270";
        }
        return "ROTATION_UNKNOWN";
    }

    /**
     * 1 and 2 equal Configuration.ORIENTATION_PORTRAIT and ORIENTATION_LANDSCAPE; any other value,
     * including 0, is neither portrait nor landscape.
     */
    public static boolean isPortrait(int ot)
    {
        return ot == 1;
    }

    public static boolean isLandscape(int ot)
    {
        return ot == 2;
    }

    /**
     * Returns the ADTS sampling-frequency index, e.g. 44100 gives 4 and 48000 gives 3; an unlisted
     * rate falls back to 0, the 96000 slot, without any error.
     */
    public static int indexOfSampleRate(int sampleRate)
    {
        for (int i = 0; i < sampleRates.length; ++i) {
            if (sampleRates[i] == sampleRate)
                return i;
        }
        return 0;
    }

    /**
     * Order must match the ADTS frequency index table; the trailing zeros fill indices 13 and 14.
     */
    private static final int[] sampleRates = {
            96000, 88200, 64000, 48000,
            44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000,
            7350, 0, 0
    };

    /**
     * Layout: rotation from bit 40, orientation in bits 32–39, width in bits 16–31, height in bits
     * 0–15; e.g. rotation 1, orientation 1, 1080x2340 gives (1<<40)|(1<<32)|(1080<<16)|2340, so
     * width and height must fit in 16 bits to stay in their fields.
     */
    protected static long getBaseDisplaySize()
    {
        final Point size = WindowManagerUtils.getBaseDisplaySize();
        final Configuration cfg = AppInitializer.getContext().getResources().getConfiguration();
        final WindowManager wm = (WindowManager)AppInitializer.getContext()
                .getSystemService(Context.WINDOW_SERVICE);

        int outsize = size.x, outsize2 = size.y;
        long surfaceSize;

        // packs rotation, orientation, width and height into one value
        surfaceSize = ((long)wm.getDefaultDisplay().getRotation() << 40) | ((long)cfg.orientation << 32)
                | (long)outsize << 16 | outsize2;

        return surfaceSize;
    }

    protected static long getInitialDisplaySize()
    {
        final Point p = WindowManagerUtils.getInitialDisplaySize();

        int outsize = p.x, outsize2 = p.y;

        // The mask keeps only the low 32 bits, the same width and height layout as
        // getBaseDisplaySize with no rotation or orientation.
        return ((long)outsize << 16 | outsize2) & 0xFFFFFFFFL;
    }

    /**
     * Writes a 7-byte ADTS header with no CRC into header, which needs at least 7 bytes; profile
     * is the AAC object type stored minus one (2 for LC becomes 1), freqIdx comes from
     * indexOfSampleRate, chanCfg is split across bytes 2 and 3, and aacLength fills the 13-bit
     * frame-length field over bytes 3–5.
     */
    public static byte[] fillAdtsHeader(byte[] header, int profile, int freqIdx, int chanCfg, int aacLength)
    {
        // Fill in ADTS data
        header[0] = (byte)0xFF;
        header[1] = (byte)0xF1;
        header[2] = (byte)(((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));
        header[3] = (byte)(((chanCfg & 3) << 6) + (aacLength >> 11));
        header[4] = (byte)((aacLength & 0x7FF) >> 3);
        header[5] = (byte)(((aacLength & 7) << 5) + 0x1F);
        header[6] = (byte)0xFC;
        return header;
    }


    static DisplayManager getDisplayManager()
    {
        return (DisplayManager)AppInitializer.getContext().getSystemService(Context.DISPLAY_SERVICE);
    }

    public static final DisplayMetrics getRealDisplayMetrics()
    {
        DisplayManager dm = getDisplayManager();
        DisplayMetrics metrics = new DisplayMetrics();
        // Display 0 is Display.DEFAULT_DISPLAY, and real metrics include the areas of system bars.
        dm.getDisplay(0).getRealMetrics(metrics);
        return metrics;
    }

    public static Matrix getTransformMatrix(MediaInfo streamInfo,
                                            boolean isCodec,
                                            int surfaceWidth,
                                            int surfaceHeight)
    {
        final Matrix m = new Matrix();
        int frameWidth = streamInfo.width;
        int frameHeight = streamInfo.height;
        int rotationDegree = 0;

        // For the codec path, rotation is needed only when frame and stream orientation differ: a
        // portrait frame in a non-portrait stream turns 270, a landscape frame in a non-landscape
        // stream turns 90; an unknown frame orientation keeps 0 and reorders width and height to
        // suit the stream.
        if (isCodec) {
            if (isPortrait(streamInfo.frameOrientation)) {
                if (isPortrait(streamInfo.orientation)) {
                    rotationDegree = 0;
                } else {
                    rotationDegree = 270;
                }
            } else if (isLandscape(streamInfo.frameOrientation)) {
                if (isLandscape(streamInfo.orientation)) {
                    rotationDegree = 0;
                } else {
                    rotationDegree = 90;
                }
            } else {
                if (isLandscape(streamInfo.orientation)) {
                    frameWidth = Math.max(streamInfo.width, streamInfo.height);
                    frameHeight = Math.min(streamInfo.width, streamInfo.height);
                } else {
                    frameWidth = Math.min(streamInfo.width, streamInfo.height);
                    frameHeight = Math.max(streamInfo.width, streamInfo.height);
                }
            }
        } else {
            // Without the codec, frame orientation alone decides: landscape turns 90, and an
            // unknown frame falls back to the stream orientation, with landscape also turning 90.
            if (isPortrait(streamInfo.frameOrientation)) {
                rotationDegree = 0;
            } else if (isLandscape(streamInfo.frameOrientation)) {
                rotationDegree = 90;
            } else {
                if (isLandscape(streamInfo.orientation)) {
                    frameWidth = Math.max(streamInfo.width, streamInfo.height);
                    frameHeight = Math.min(streamInfo.width, streamInfo.height);
                    rotationDegree = 90;
                } else {
                    frameWidth = Math.min(streamInfo.width, streamInfo.height);
                    frameHeight = Math.max(streamInfo.width, streamInfo.height);
                    rotationDegree = 0;
                }
            }
        }

        Log2.debugf("MediaHelper",
                "view=%d,%d, "
                        + "frame=%d,%d,%d,%d, "
                        + "rotationDegree=%d",
                surfaceWidth,
                surfaceHeight,
                frameWidth,
                frameHeight,
                streamInfo.frameOrientation,
                streamInfo.orientation,
                rotationDegree);

        final RectF frameRect = new RectF(0, 0, frameWidth, frameHeight);
        final RectF mSurfaceRect = new RectF(0, 0, surfaceWidth, surfaceHeight);
        final RectF oldrect = new RectF(mSurfaceRect);
        // The pivot is the surface centre; the integer shift rounds odd sizes down.
        final float px = surfaceWidth >> 1, py = surfaceHeight >> 1;
        final float degrees = rotationDegree;

        // E.g. a 1000x500 surface at 90°: rotating about (500,250) maps the surface to
        // (250,-250,750,750), the FILL fit makes frameRect that same box, the matrix is reset to
        // scale 1000x500 onto that 500x1000 box, and the final rotation about the centre brings it
        // back over (0,0,1000,500); at 0° the result is the identity.
        m.postRotate(degrees, px, py);
        m.mapRect(mSurfaceRect);
        m.setRectToRect(frameRect, mSurfaceRect, Matrix.ScaleToFit.FILL);
        m.mapRect(frameRect);
        m.setRectToRect(oldrect, frameRect, Matrix.ScaleToFit.FILL);
        m.postRotate(degrees, px, py);
        return m;
    }


    /**
     * Bodies live in a native library; calling any of these before it is loaded throws
     * UnsatisfiedLinkError.
     */
    public static native void nativeClassInit();

    public static native int nativeStereoToMono(ByteBuffer buffer);

    public static native int nativeGetCodecRotation(MediaInfo streamInfo, int cameraRotation, boolean isFront);

    public static native int nativeGetActivityOrientation(int streamOrientation, int activityOrientation);

    public static native int nativeGetTexRotation(MediaInfo streamInfo, int activityOrientation, int outRotation);

    public static native int nativeGetTexRotation2(int activityOrientation, int streamWidth, int streamHeight);

    public static native void nativeConfigVideoDecoder(MediaCodec codec, MediaFormat format, Surface surface, int autoRotate);
}
