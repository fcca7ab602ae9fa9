package com.cylara.acsdk.media.codec;

import com.cylara.acsdk.codec.JniCodec;
import com.cylara.acsdk.core.FrameSample;

/**
 * Passes the frames the native decoder produces to the decoder filter's next filter.
 */
class DecoderJniCodec extends JniCodec {
    final JniDecoder owner;

    DecoderJniCodec(JniDecoder decoder, int type, boolean enc) {
        super(type, enc);
        owner = decoder;
    }

    @Override
    protected void onFrame(FrameSample frame) {
        owner.next.process(frame);
    }
}
