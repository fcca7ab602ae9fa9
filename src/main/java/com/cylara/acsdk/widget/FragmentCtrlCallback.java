package com.cylara.acsdk.widget;

import android.os.Handler;

import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.core.AcsInput;

/**
 * Hands the touch and key samples that the remote side injects to the fragment's handler, which
 * replays them on the video view (messages 1216 and 1215).
 */
class FragmentCtrlCallback implements AcsPlayer.CtrlCallback {
    final PlayerFragment owner;

    FragmentCtrlCallback(PlayerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void handleTouchSample(AcsInput.TouchSample event) {
        Handler handler = owner.handler;
        if (handler != null)
            handler.obtainMessage(1216, event).sendToTarget();
    }

    @Override
    public void handleKeySample(AcsInput.KeySample event) {
        Handler handler = owner.handler;
        if (handler != null)
            handler.obtainMessage(1215, event).sendToTarget();
    }
}
