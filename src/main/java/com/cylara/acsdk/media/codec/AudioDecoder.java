/*
 * Decodes audio as the type-1 variant of BaseMediaCodec, configuring its codec from the saved
 * bundle through startWithBundle. A reset releases the running state, resets the MediaCodec in
 * place or else recreates it, and then runs setup again.
 */
package com.cylara.acsdk.media.codec;

import android.os.Bundle;

import com.cylara.acsdk.media.FilterListener;
import com.cylara.acsdk.media.MediaFilter;
import com.cylara.utils.Log2;

public final class AudioDecoder extends BaseMediaCodec {
    public AudioDecoder(FilterListener filterListener) {
        super("MCAudioDecoder", 1, filterListener);
    }

    @Override // com.cylara.acsdk.media.codec.BaseMediaCodec
    protected boolean startCodec(Bundle bundle) {
        return startWithBundle(bundle);
    }

    @Override // com.cylara.acsdk.media.codec.BaseMediaCodec
    protected void handleReset() {
        Log2.info(this.tag, "[handleResetCodec] enter.");
        // resetting stays true across release and setup, so both input paths refuse samples until
        // the reset finishes.
        this.resetting = true;
        handleRelease();
        // If the in-place reset fails, the old codec is released and a new decoder for the same
        // MIME type replaces it.
        if (!MediaFilter.resetCodec(this.tag, this.codec)) {
            Log2.info(this.tag, "re-create MediaCodec");
            MediaFilter.releaseCodec(this.tag, this.codec);
            this.codec = MediaFilter.createDecoder(getMime());
        }
        // Setup reconfigures the codec from savedState, and this reconfiguration reinstalls the
        // async callback when not in sync mode.
        handleSetup();
        this.resetting = false;
        Log2.info(this.tag, "[handleResetCodec] leave.");
    }

    @Override // com.cylara.acsdk.media.MediaFilter
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // In sync mode, disabling posts one more drain pass (message 104).
        if (!enabled && this.syncMode) {
            sendEmptyMessage(104);
        }
    }
}
