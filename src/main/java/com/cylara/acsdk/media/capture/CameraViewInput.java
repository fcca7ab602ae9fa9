/*
 * Forwards the key and touch events of one bound View to touchListener, which is set through the
 * registered commands; without a listener, events are reported as unhandled. process never
 * consumes buffers.
 */
package com.cylara.acsdk.media.capture;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.cylara.acsdk.media.BaseMediaComponent;
import zennorio.sdk.core.player.ZegoStreamListener;

public final class CameraViewInput extends BaseMediaComponent implements View.OnTouchListener, View.OnKeyListener {
    private View view;

    ZegoStreamListener touchListener;

    public CameraViewInput() {
        super("CameraViewInput", 2, null);
        registerListeners();
    }

    private void registerListeners() {
        listeners.put("setUICallback", new SetUiCallbackCommand(this));
        listeners.put("bindCameraView", new InputViewBindCommand(this));
    }

    /**
     * Rebinding detaches the previous view's listeners first, so only one view is bound at a time;
     * null unbinds.
     */
    final void setView(View view) {
        if (view != null) {
            if (this.view != null) {
                this.view.setOnKeyListener(null);
                this.view.setOnTouchListener(null);
            }
            this.view = view;
            this.view.setOnKeyListener(this);
            this.view.setOnTouchListener(this);
        } else if (this.view != null) {
            this.view.setOnKeyListener(null);
            this.view.setOnTouchListener(null);
            this.view = null;
        }
    }

    @Override
    public boolean process(Object buffer) {
        return false;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returns false, letting the view handle the event itself, when no listener is set.
        return touchListener != null && touchListener.onKey(v, event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return touchListener != null && touchListener.onTouch(v, event);
    }
}
