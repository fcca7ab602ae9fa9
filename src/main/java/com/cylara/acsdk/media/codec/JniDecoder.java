/*
 * Decodes stream samples in native code through a DecoderJniCodec rather than MediaCodec. open
 * builds a description from the saved bundle and a copy of it whose codec field is 101, then opens
 * the native codec with both and 7. process passes on only samples backed by direct buffers, and
 * quit closes the codec after the base quit.
 */
package com.cylara.acsdk.media.codec;

import android.os.Bundle;

import com.cylara.acsdk.codec.JniCodec;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.BaseMediaComponent;
import com.cylara.acsdk.media.FilterListener;
import com.cylara.utils.Log2;

public final class JniDecoder extends BaseMediaComponent {
    private final JniCodec codec;

    public JniDecoder(int type, FilterListener filterListener) {
        super("JniDecoder", type, filterListener);
        this.codec = new DecoderJniCodec(this, this.type, false);
    }

    @Override
    public void open(Bundle bundle) {
        super.open(bundle);
        MediaInfo fromBundle = new MediaInfo().fromBundle(this.type, this.savedState);
        // Separate copy, so changing its codec leaves the bundle description as read.
        MediaInfo media = new MediaInfo().copyFrom(this.type, fromBundle);
        media.codec = 101;
        // The open result is only logged, and process still forwards samples if it failed.
        Log2.info(this.tag, "nativeDecOpen=" + this.codec.open(fromBundle, media, 7));
    }

    @Override
    public void quit() {
        super.quit();
        this.codec.close(true);
    }

    @Override
    public boolean process(Object obj) {
        StreamSample streamSample = (StreamSample) obj;
        // Samples after stop, or held in non-direct buffers, are refused with false.
        if (this.stopped || !streamSample.data.isDirect()) {
            return false;
        }
        return this.codec.decode(streamSample);
    }
}
