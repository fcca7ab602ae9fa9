/*
 * Holds the codec settings for one audio or video track as public ints, and moves them between a
 * Bundle, a JSONObject and another MediaInfo. A key picks the group: 1 handles the audio fields, 2
 * the video fields, and codec, profile and bitrate are handled for any key. The readers keep a
 * field's current value when its key is absent, so they can be layered over existing values. The
 * writers skip values that count as unset. The plane sizes, qmax and preset are never touched by
 * these conversions. Static helpers hand orientation mapping and Opus setup buffers to native
 * code.
 */
package com.cylara.acsdk.core;

import android.os.Bundle;

import java.nio.ByteBuffer;

import org.json.JSONObject;

public final class MediaInfo {
    //for both
    public int codec = 0;
    public int bitrate = 0;
    /**
     * Starts at -1. toBundle and toJson write it only when it is above zero, so both -1 and 0 are
     * left out of the output.
     */
    public int profile = -1;
    //for audio
    public int channels = 0;
    public int bitsPerSample = 0;
    public int samples = 0;
    public int sampleRate = 0;
    // for video
    public int fps = 0;
    public int iframeInterval = 0;
    public int width = 0;
    public int height = 0;
    public int planeWidth = 0;
    public int planeHeight = 0;
    public int planeSize = 0;
    /**
     * -1 means unset here. The writers test >= 0, so an orientation of 0 is written, unlike the
     * zero defaults of the other fields.
     */
    public int orientation = -1;
    public int frameOrientation = -1;
    public int qmax = -1;
    public int preset = -1;

    public static native void nativeClassInit();

    /**
     * Returns whatever the native mapping gives for this device orientation and facing pair. No
     * checking is done in Java.
     */
    public static int translateFrameAspect(int deviceOrient, int facingType) {
        return nativeTranslateFrameAspect(deviceOrient, facingType);
    }

    public static String translateFrameAspectName(int frameOrient) {
        return nativeTranslateFrameAspect2(frameOrient);
    }

    private static native int nativeTranslateFrameAspect(int deviceOrientation, int facingType);
    private static native int nativeTranslateFrameAspect1(String deviceAspectJson);
    private static native String nativeTranslateFrameAspect2(int frameOrient);

    private static native int nativeMatchFrameAspect0(int facingType, int deviceOrient, int frameOrient, int captureToDisplay);
    private static native int nativeMatchFrameAspect1(int facingType, int deviceOrient, int frameOrient, int captureToDisplay);

    private static native int nativeAcquireFrameByPhysical0(int frameOrient, int facingType, int cameraOrient, int displayOrient);

    private static native int nativeAcquireFrameByPhysical1(int frameOrient, int facingType, int cameraOrient, int displayOrient);

    public native boolean nativeParse(int mediaFormat, ByteBuffer mediaData);

    // key: 1 for audio, 2 for video
    public MediaInfo fromBundle(int key, Bundle c) {
        // Each getInt falls back to the field's current value. For example, a Bundle holding only
        // "width"=1280, read with key 2, changes width and leaves every other field as it was. A
        // key other than 1 or 2 updates only codec, profile and bitrate.
        this.codec = c.getInt("codec", this.codec);
        this.profile = c.getInt("profile", this.profile);
        this.bitrate = c.getInt("bitrate", this.bitrate);
        if (key == 1) {
            this.sampleRate = c.getInt("sampleRate", this.sampleRate);
            this.channels = c.getInt("channels", this.channels);
            this.samples = c.getInt("samples", this.samples);
            this.bitsPerSample = c.getInt("bitsPerSample", this.bitsPerSample);
        } else if (key == 2) {
            this.width = c.getInt("width", this.width);
            this.height = c.getInt("height",this.height);
            this.fps = c.getInt("fps", this.fps);
            this.iframeInterval = c.getInt("iframeInterval",this.iframeInterval);
            this.orientation = c.getInt("orientation", this.orientation);
            this.frameOrientation = c.getInt("frameOrientation", this.frameOrientation);
        }
        return this;
    }

    public MediaInfo copyFrom(int key, MediaInfo m) {
        // Copies the shared fields and the group picked by key, then returns this so calls can be
        // chained. Plane sizes, qmax and preset stay as they were.
        this.codec = m.codec;
        this.profile = m.profile;
        this.bitrate = m.bitrate;
        if (key == 1) {
            this.sampleRate = m.sampleRate;
            this.channels = m.channels;
            this.samples = m.samples;
            this.bitsPerSample = m.bitsPerSample;
        } else if (key == 2) {
            this.width = m.width;
            this.height  = m.height;
            this.fps = m.fps;
            this.iframeInterval = m.iframeInterval;
            this.orientation = m.orientation;
            this.frameOrientation = m.frameOrientation;
        }
        return this;
    }

    public MediaInfo fromJson(int key, JSONObject c) {
        // Works like fromBundle. A missing key keeps the current field value.
        this.codec = c.optInt("codec", this.codec);
        this.profile = c.optInt("profile", this.profile);
        this.bitrate = c.optInt("bitrate", this.bitrate);
        if (key == 1) {
            this.sampleRate = c.optInt("sampleRate", this.sampleRate);
            this.channels = c.optInt("channels", this.channels);
            this.samples = c.optInt("samples", this.samples);
            this.bitsPerSample = c.optInt("bitsPerSample", this.bitsPerSample);
        } else if (key == 2) {
            this.width = c.optInt("width", this.width);
            this.height = c.optInt("height", this.height);
            this.fps = c.optInt("fps", this.fps);
            this.iframeInterval = c.optInt("iframeInterval", this.iframeInterval);
            this.orientation = c.optInt("orientation", this.orientation);
            this.frameOrientation = c.optInt("frameOrientation", this.frameOrientation);
        }
        return this;
    }

    public Bundle toBundle(int key, Bundle c) {
        // Writes into the caller's Bundle and returns that same Bundle. Because of the positivity
        // checks, fields still at 0, such as bitrate 0, add no key. A key already present in the
        // Bundle then keeps its old value.
        if (this.codec > 0) c.putInt("codec", this.codec);
        if (this.profile > 0) c.putInt("profile", this.profile);
        if (this.bitrate > 0) c.putInt("bitrate", this.bitrate);
        if(key == 1) {
            if (this.sampleRate > 0) c.putInt("sampleRate", this.sampleRate);
            if (this.channels > 0) c.putInt("channels", this.channels);
            if (this.samples > 0) c.putInt("samples", this.samples);
            if (this.bitsPerSample > 0) c.putInt("bitsPerSample", this.bitsPerSample);
        } else if(key == 2) {
            if (this.fps > 0) c.putInt("fps", this.fps);
            if (this.width > 0) c.putInt("width", this.width);
            if (this.height > 0) c.putInt("height", this.height);
            if (this.iframeInterval > 0) c.putInt("iframeInterval", this.iframeInterval);
            // Orientation fields test >= 0 rather than > 0, so 0 is written and only the -1
            // default is dropped.
            if (this.orientation >= 0) c.putInt("orientation", this.orientation);
            if (this.frameOrientation >= 0) c.putInt("frameOrientation", this.frameOrientation);
        }
        return c;
    }

    public JSONObject toJson(int key, JSONObject c) {
        try {
            // JSONObject.put declares the checked JSONException. The catch below passes it on
            // unchanged, so this method needs no throws clause.
            if (this.codec > 0) c.put("codec", this.codec);
            if (this.profile > 0) c.put("profile", this.profile);
            if (this.bitrate > 0) c.put("bitrate", this.bitrate);
            if(key == 1) {
                if (this.sampleRate > 0) c.put("sampleRate", this.sampleRate);
                if (this.channels > 0) c.put("channels", this.channels);
                if (this.samples > 0) c.put("samples", this.samples);
                if (this.bitsPerSample > 0) c.put("bitsPerSample", this.bitsPerSample);
            } else if(key == 2) {
                if (this.fps > 0) c.put("fps", this.fps);
                if (this.width > 0) c.put("width", this.width);
                if (this.height > 0) c.put("height", this.height);
                if (this.iframeInterval > 0) c.put("iframeInterval", this.iframeInterval);
                if (this.orientation >= 0) c.put("orientation", this.orientation);
                if (this.frameOrientation >= 0) c.put("frameOrientation", this.frameOrientation);
            }
            return c;
        } catch(Throwable e) {
            // sneakyThrow never returns normally. The leading throw only lets the compiler see
            // that this branch ends here.
            throw sneakyThrow(e);
        }
    }

    public static ByteBuffer createOpusCsd0Buffer(int channels, int sampleRate) {
        // A 64-byte direct buffer, so native code can write into its memory. Its Java position and
        // limit are not adjusted here after the native call.
        ByteBuffer buffer = ByteBuffer.allocateDirect(64);
        nativeOpusCsd0(buffer, channels, sampleRate);
        return buffer;
    }
    public static ByteBuffer createOpusCsd1Buffer() {
        ByteBuffer buffer = ByteBuffer.allocateDirect(64);
        nativeOpusCsd1(buffer);
        return buffer;
    }
    private static native int nativeOpusCsd0(ByteBuffer buffer, int channels, int sampleRate);
    private static native int nativeOpusCsd1(ByteBuffer buffer);

    // rethrows the original exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception, checked or not, is thrown
        // as-is without being declared.
        throw (T) thrown;
    }
}
