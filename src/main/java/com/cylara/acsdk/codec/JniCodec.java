/*
 * Abstract base that binds a Java object to a native codec handle allocated in the constructor and
 * fixed as encoder or decoder by the enc flag. open and close pick the encoder or decoder natives
 * by that flag, while decode and encode call their natives directly. onFrame and onStream are
 * empty hooks for subclasses and are not called from the Java code here.
 */
package com.cylara.acsdk.codec;

import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;

public abstract class JniCodec {
    private final boolean isEncoder;
    /**
     * Set once from nativeAlloc and never read in Java.
     */
    private final long mNativeHandle;

    public static native void nativeClassInit();

    public JniCodec(int type, boolean enc) {
        isEncoder = enc;
        mNativeHandle = nativeAlloc(type, enc);
    }

    public boolean open(MediaInfo in, MediaInfo out, int flags) {
        return isEncoder ? nativeEncOpen(in, out, flags) : nativeDecOpen(in, out, flags);
    }

    /**
     * The codec is closed first; nativeFree runs after it only when freeHandle is true, and false
     * leaves the handle allocated.
     */
    public void close(boolean freeHandle) {
        if (isEncoder) nativeEncClose();
        else nativeDecClose();
        if (freeHandle)
            nativeFree();
    }

    protected void onFrame(FrameSample frame) {
    }

    protected void onStream(StreamSample stream) {
    }

    public native void nativeFree();

    private static native long nativeAlloc(int type, boolean enc);

    private native boolean nativeDecOpen(MediaInfo in, MediaInfo out, int flags);

    private native void nativeDecClose();

    private native boolean nativeDecDecode(StreamSample stream);

    private native boolean nativeEncOpen(MediaInfo in, MediaInfo out, int flags);

    private native void nativeEncClose();

    private native boolean nativeEncSetInput(MediaInfo info);

    private native boolean nativeEncChangeProfile(MediaInfo params);

    private native boolean nativeEncReqIframe();

    private native boolean nativeEncEncode(FrameSample frame);

    public boolean decode(StreamSample stream) {
        return nativeDecDecode(stream);
    }

    public boolean encode(FrameSample frame) {
        return nativeEncEncode(frame);
    }
}
