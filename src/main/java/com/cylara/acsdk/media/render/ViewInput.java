/*
 * Base for components that take touch input from a bound video view; process accepts no frames.
 * Each touch goes first to touchListener when one is set, then to AcsInputEx. When SDK settings
 * block input, AcsInputEx is skipped and the event is reported as consumed.
 */
package com.cylara.acsdk.media.render;

import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;

import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.media.BaseMediaComponent;

import ixdevia.ixdevia.control.SdkHelper;
import zennorio.sdk.core.player.ZegoStreamListener;

/**
 * 处理SurfaceView、TextureView输入遥控消息，原样透传。
 */
abstract class ViewInput extends BaseMediaComponent implements View.OnTouchListener {
    protected View view;
    /**
     * The low byte holds the Configuration orientation and the next byte a size mode; 0x0102 means
     * landscape with mode 1, and the initial -1 reads as 255 for both.
     */
    int orientation = -1;
    protected final AcsInputEx inputEx = new AcsInputEx();
    /**
     * Read once, at construction.
     */
    private final boolean inputEnabled = !SdkHelper.getSdkSettings().isInputBlocked();
    ZegoStreamListener touchListener;

    private int getOrientation() {
        return orientation & 0xFF;
    }

    private int getSizeMode() {
        return (orientation >> 8) & 0xFF;
    }

    public ViewInput(String tag) {
        super(tag, 2, null);
        registerCallbacks();
    }

    @Override
    public boolean process(Object object) {
        return false;
    }

    private void registerCallbacks() {
        listeners.put("setUICallback", new UICallbackListener(this));
        listeners.put("changeOrientation", new OrientationCallback(this));
        listeners.put("bindVideoView", new InputViewBinder(this));
    }

    protected void updateSize(int width, int height) {
        // Portrait reports the smaller side as width and landscape the larger, so a 1920x1080 view
        // gives 1080x1920 or 1920x1080. Other orientations, including the unset 255, skip the
        // window size but still update the view size.
        final int orientation = getOrientation();
        final int orientationMode = getSizeMode();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            int w = width > height ? height : width;
            int h = width <= height ? height : width;
            PlayerFeature.getInstance().setWindowSize(w, h);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int w = width > height ? width : height;
            int h = width > height ? height : width;
            PlayerFeature.getInstance().setWindowSize(w, h);
        }
        AcsInputEx.updateViewSize(orientation, orientationMode);
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        if (touchListener != null) {
            touchListener.onTouch(v, e);
        }
        return inputEnabled ? inputEx.onTouch(v, e) : true;
    }

    protected abstract void bindView(View v);
}
