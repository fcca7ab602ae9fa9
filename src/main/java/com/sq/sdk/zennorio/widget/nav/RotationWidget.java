package com.sq.sdk.zennorio.widget.nav;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.sq.sdk.zennorio.widget.CloudPlayWidgetManager;

/**
 * Rotate key beside the navigator bar: turns the screen to the other orientation than the
 * stream's, and reports the click to the player screen.
 */
public class RotationWidget extends ImageView implements View.OnClickListener {

    public RotationWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (getContext() instanceof Activity) {
            boolean portrait = CloudPlayWidgetManager.getInstance().getOrientation() == 1;
            ((Activity) getContext()).setRequestedOrientation(portrait
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        CloudPlayWidgetManager.getInstance().onClicked(v);
    }
}
