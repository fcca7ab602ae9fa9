package com.sq.sdk.zennorio.widget;

import android.view.View;

/**
 * Hands the clicks of the player's widgets (navigator bar, rotation) to the player screen, and
 * keeps the stream's orientation for them.
 */
public final class CloudPlayWidgetManager {
    private static final CloudPlayWidgetManager sInstance = new CloudPlayWidgetManager();
    private View.OnClickListener mClickedListener;
    private int mOrientation = 1;

    public static CloudPlayWidgetManager getInstance() {
        return sInstance;
    }

    public void onClickedListener(View.OnClickListener listener) {
        mClickedListener = listener;
    }

    public void onClicked(View view) {
        if (mClickedListener != null) {
            mClickedListener.onClick(view);
        }
    }

    /**
     * @param orientation the stream's orientation, 1 for portrait
     */
    public void onOrientationChange(int orientation) {
        mOrientation = orientation;
    }

    public int getOrientation() {
        return mOrientation;
    }
}
