/*
 * Bridges MediaCodec's asynchronous callbacks to an AbstractCodecFilter. Free input indices go to
 * the owner's releaseOutput, and filled output buffers go to onOutputBuffer and are then released.
 * Format changes are forwarded to the owner's next filter. Both buffer callbacks do nothing once
 * the owner is stopped, and they log their exceptions instead of throwing them back into the
 * codec's callback thread.
 */
package com.cylara.acsdk.media.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.cylara.utils.Logger;

import java.nio.ByteBuffer;

class CodecCallback extends MediaCodec.Callback {
    final AbstractCodecFilter owner;

    CodecCallback(AbstractCodecFilter filter) {
        owner = filter;
    }

    @Override
    public void onError(MediaCodec mc, MediaCodec.CodecException e) {
        Logger.error(owner.tag, e.toString());
    }

    @Override
    public void onInputBufferAvailable(MediaCodec mc, int index) {
        try {
            if (!owner.stopped) {
                owner.releaseOutput(mc, index);
            }
        } catch (Exception e) {
            Logger.error(owner.tag, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec mc, int index, MediaCodec.BufferInfo info) {
        try {
            if (!owner.stopped) {
                ByteBuffer buffer = mc.getOutputBuffer(index);
                owner.onOutputBuffer(info, buffer);
                // render=false returns the buffer to the codec without drawing it to a surface.
                mc.releaseOutputBuffer(index, false);
            }
        } catch (Exception e) {
            Logger.error(owner.tag, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onOutputFormatChanged(MediaCodec mc, MediaFormat format) {
        Logger.info(owner.tag, "onOutputFormatChanged() " + format);
        owner.next.setParam("onOutputFormatChanged", format);
    }
}
