/*
 * Supplies only its layout to the base class. Every loading hook is empty, so the layout's own
 * views show unchanged through start, progress, stop and end.
 */
package com.sq.sdk.zennorio.widget;

import android.content.Context;
import android.view.View;

import com.zallevan.client.widget.BaseStartLoadingView;
import com.sq.sdk.zennorio.R;

/**
 * The plain start loading of the SS channel: a spinner with the loading text.
 */
public class LoadingView extends BaseStartLoadingView {

    public LoadingView(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.sq_view_loading;
    }

    @Override
    protected void findViews(View view) {
    }

    @Override
    protected void notifyStartLoading() {
    }

    /**
     * Progress values are dropped, because nothing in this view tracks them.
     */
    @Override
    protected void notifyLoadingProgress(float progress, int delay) {
    }

    @Override
    protected void notifyStopLoading() {
    }

    @Override
    protected void notifyEndLoading() {
    }
}
