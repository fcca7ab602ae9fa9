package zennorio.sdk.core.player;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch and key events on the bound video or camera view; true when the event was consumed.
 */
public interface ZegoStreamListener {
    boolean onTouch(View v, MotionEvent e);

    boolean onKey(View v, KeyEvent e);
}
