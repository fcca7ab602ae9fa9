package com.sq.sdk.zennorio.widget.nav;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.sq.sdk.zennorio.widget.CloudPlayWidgetManager;

/**
 * The cloud phone's own navigation bar (its home, back and tasks keys, the children given in the
 * layout); their clicks go to the player screen through CloudPlayWidgetManager.
 */
public class NavigatorBarWidget extends LinearLayout implements View.OnClickListener {

    public NavigatorBarWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        CloudPlayWidgetManager.getInstance().onClicked(v);
    }

    /**
     * @param state VISIBLE or GONE, or -1 to switch between them
     */
    public void toggleHideOrShow(int state) {
        if (state == -1) {
            state = getVisibility() == VISIBLE ? GONE : VISIBLE;
        }
        setVisibility(state);
    }
}
