/*
 * Handles MediaCodec's asynchronous callbacks for one BaseMediaCodec by acting on fields the owner
 * shares with its input path. A freed input slot is normally put on owner.availableInputs for
 * queueAsyncInput to poll. While no config frame has reached the codec and scratchBuffer still
 * holds a saved one, the slot is used at once to inject that config instead. Output buffers are
 * counted, handed to deliverOutput and released. Errors request a reset, and format changes are
 * passed to onFormatChanged.
 */
package com.cylara.acsdk.media.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.cylara.acsdk.core.AcsCore;
import com.cylara.utils.Log2;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class AsyncCodecCallback extends MediaCodec.Callback {
    /**
     * The decoder whose codec, flags, slot queue and listeners these callbacks read and change.
     */
    final BaseMediaCodec owner;

    AsyncCodecCallback(BaseMediaCodec baseMediaCodec) {
        this.owner = baseMediaCodec;
    }

    @Override // android.media.MediaCodec.Callback
    public void onError(MediaCodec mediaCodec, MediaCodec.CodecException codecException) {
        Log2.info(this.owner.tag, this.owner.logPrefix + "onError: " + codecException.toString());
        // requestReset posts a reset only when the owner is running, has a codec and no reset is
        // already pending.
        this.owner.requestReset();
    }

    @Override // android.media.MediaCodec.Callback
    public void onInputBufferAvailable(MediaCodec mediaCodec, int i) {
        try {
            // The saved config must reach the codec before any sample does. When scratchBuffer has
            // nothing left, such as right after open set its limit to 0, the slot is kept for
            // queueAsyncInput.
            if (!this.owner.isConfigSent() && this.owner.scratchBuffer.remaining() > 0) {
                ByteBuffer inputBuffer = this.owner.codec.getInputBuffer(i);
                ((Buffer) inputBuffer).clear();
                inputBuffer.put(this.owner.scratchBuffer);
                ((Buffer) this.owner.scratchBuffer).flip();
                int position = inputBuffer.position();
                // Sets the config bit so later callbacks queue their slots and acceptsSample lets
                // audio samples through.
                BaseMediaCodec.addTrackFlags(this.owner, 2);
                Log2.info(this.owner.tag, this.owner.logPrefix + "injectConfigFrame " + position);
                this.owner.codec.queueInputBuffer(i, 0, position, 0L, 2);
                return;
            }
            this.owner.availableInputs.add(i);
        } catch (Exception e) {
            Log2.error(this.owner.tag, e.toString());
            e.printStackTrace();
        }
    }

    @Override // android.media.MediaCodec.Callback
    public void onOutputBufferAvailable(MediaCodec mediaCodec, int i, MediaCodec.BufferInfo bufferInfo) {
        try {
            // Buffers are delivered and released only while the owner is not stopped.
            if (!this.owner.stopped) {
                ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(i);
                this.owner.stats.onFrameOut();
                BaseMediaCodec baseMediaCodec = this.owner;
                baseMediaCodec.outputFrameCount++;
                this.owner.deliverOutput(outputBuffer, bufferInfo);
                // True for video renders the buffer to the configured surface, and false for audio
                // only returns it to the codec.
                mediaCodec.releaseOutputBuffer(i, this.owner.isVideo());
                // renderNotified limits onRendering(true) to the first output after onFrameIn has
                // cleared it.
                if (!this.owner.renderNotified && AcsCore.isFlag2Set(this.owner.type) && this.owner.renderListener != null) {
                    this.owner.renderNotified = true;
                    this.owner.renderListener.onRendering(true);
                }
            }
        } catch (Exception e) {
            Log2.error(this.owner.tag, e.toString());
            e.printStackTrace();
        }
    }

    @Override // android.media.MediaCodec.Callback
    public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
        Log2.info(this.owner.tag, this.owner.logPrefix + "INFO_OUTPUT_FORMAT_CHANGED: " + mediaFormat);
        this.owner.onFormatChanged(mediaFormat);
    }
}
