package com.zallevan.client.widget;

import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zallevan.client.utils.Utils;

/**
 * what 0 slides the floating button fully in; what 1 tucks it 20 dp past the left edge.
 */
class MenuHandler extends Handler {
    final HorizontalControlLayout layout;

    MenuHandler(HorizontalControlLayout layout) {
        super(Looper.getMainLooper());
        this.layout = layout;
    }

    @Override
    public void handleMessage(Message msg) {
        float x = msg.what == 0 ? 0 : -Utils.dpToPx(layout.getContext(), 20);
        ObjectAnimator.ofFloat(layout, "x", x).setDuration(300).start();
    }
}
