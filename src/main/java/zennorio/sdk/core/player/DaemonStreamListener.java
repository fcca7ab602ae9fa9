package zennorio.sdk.core.player;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Hands view events to the capture chain, where the camera uses touches for focus and zoom and
 * keys 1000/1001 for zoom. Keys stay unconsumed so the view's own handling (back) goes on.
 */
class DaemonStreamListener implements ZegoStreamListener {
    final PlayerDaemon owner;

    DaemonStreamListener(PlayerDaemon owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        owner.captureMedia.onTouch(v, e);
        return true;
    }

    @Override
    public boolean onKey(View v, KeyEvent e) {
        owner.captureMedia.onKey(v, e);
        return false;
    }
}
