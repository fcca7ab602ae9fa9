package com.cylara.acsdk.media.codec;

import com.cylara.acsdk.codec.JniCodec;
import com.cylara.acsdk.core.StreamSample;

/**
 * Passes the samples the native encoder produces to the encoder filter's next filter.
 */
class EncoderJniCodec extends JniCodec {
    final JniEncoder owner;

    EncoderJniCodec(JniEncoder encoder, int type, boolean enc) {
        super(type, enc);
        owner = encoder;
    }

    @Override
    protected void onStream(StreamSample stream) {
        owner.next.process(stream);
    }
}
