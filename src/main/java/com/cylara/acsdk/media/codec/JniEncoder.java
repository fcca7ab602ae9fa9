/*
 * Encodes frames in native code through an EncoderJniCodec. open reads a description from the
 * saved bundle and makes a copy with codec 101 and 16 bits per sample. The original's codec is
 * then set to 62, and both go to the native open together with 6. Only after a successful open is
 * the microphone opened with the codec-62 description. process encodes only while neither paused
 * nor stopped.
 */
package com.cylara.acsdk.media.codec;

import android.os.Bundle;

import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.acsdk.codec.JniCodec;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.media.BaseMediaComponent;
import com.cylara.acsdk.media.FilterListener;
import com.cylara.utils.Log2;

public final class JniEncoder extends BaseMediaComponent {
    private final JniCodec codec;

    public JniEncoder(int type, FilterListener filterListener) {
        super("JniEncoder", type, filterListener);
        this.codec = new EncoderJniCodec(this, type, true);
    }

    @Override
    public void open(Bundle bundle) {
        super.open(bundle);
        MediaInfo fromBundle = new MediaInfo().fromBundle(this.type, this.savedState);
        MediaInfo media = new MediaInfo().copyFrom(this.type, fromBundle);
        media.codec = 101;
        media.bitsPerSample = 16;
        // Changed after the copy, so only the bundle description carries codec 62 while the copy
        // keeps 101.
        fromBundle.codec = 62;
        boolean open = this.codec.open(media, fromBundle, 6);
        Log2.info(this.tag, "nativeEncOpen=" + open);
        if (open) {
            // A failed native open leaves the microphone closed.
            PlayerFeature.getInstance().openMicrophone(fromBundle);
        }
    }

    @Override
    public void quit() {
        this.codec.close(true);
    }

    @Override
    public boolean process(Object obj) {
        if (this.paused || this.stopped) {
            return false;
        }
        // Returns the encoder's result, which tells process callers whether the frame was taken.
        return this.codec.encode((FrameSample) obj);
    }
}
