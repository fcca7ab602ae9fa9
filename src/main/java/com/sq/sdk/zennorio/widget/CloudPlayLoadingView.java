/*
 * Binds its child views in findViews and then reacts to the base class's loading hooks: start
 * plays both GIFs, progress fills the bar and slides the thumbs, and end pauses the GIFs. The
 * setters let a host switch the icon and the thumb between GIF and PNG, leaving one of each pair
 * visible, and restyle the tips text.
 */
package com.sq.sdk.zennorio.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallevan.client.widget.BaseStartLoadingView;
import com.zallevan.client.widget.GifView;
import com.sq.sdk.zennorio.R;

/**
 * The player's default start loading: a tips icon (GIF or PNG) with its text, and a progress bar
 * with a thumb that follows the progress. LoadingUIConfig's values replace the defaults.
 */
public class CloudPlayLoadingView extends BaseStartLoadingView {
    // No initialisers: findViews sets these from the super constructor.
    private GifView mGifIcon;
    private ImageView mPngIcon;
    private TextView mTipsText;
    private GifView mGifThumb;
    private ImageView mPngThumb;
    private ProgressBar mProgress;

    public CloudPlayLoadingView(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.sq_view_cloudplay_loading;
    }

    @Override
    protected void findViews(View view) {
        mGifIcon = view.findViewById(R.id.sq_loading_gif_icon);
        mPngIcon = view.findViewById(R.id.sq_loading_png_icon);
        mTipsText = view.findViewById(R.id.sq_loading_text);
        mGifThumb = view.findViewById(R.id.sq_loading_gif_thumb);
        mPngThumb = view.findViewById(R.id.sq_loading_png_thumb);
        mProgress = view.findViewById(R.id.sq_loading_progress);
    }

    @Override
    protected void notifyStartLoading() {
        mGifIcon.play();
        mGifThumb.play();
    }

    @Override
    protected void notifyLoadingProgress(float progress, int delay) {
        // Progress is treated as a percentage, and the cast drops the fraction, so 42.9 sets 42.
        mProgress.setProgress((int) progress);
        // The offset spans the bar's width minus the thumb's, so at 100 the thumb ends flush with
        // the bar. For example, a 300 px bar, a 20 px thumb and progress 50 give (300 - 20) * 50 /
        // 100 = 140. Before layout, both widths are 0, so the offset is 0.
        float x = (mProgress.getWidth() - mGifThumb.getWidth()) * progress / 100;
        mGifThumb.setTranslationX(x);
        // Both thumbs move together, so switching between GIF and PNG keeps the thumb's position.
        mPngThumb.setTranslationX(x);
    }

    /**
     * Stopping leaves the GIFs playing; only notifyEndLoading pauses them.
     */
    @Override
    protected void notifyStopLoading() {
    }

    @Override
    protected void notifyEndLoading() {
        mGifIcon.pause();
        mGifThumb.pause();
    }

    public void setLoadingGifIcon(int resId) {
        mGifIcon.setGif(resId);
        // Showing the GIF hides the PNG, so just one icon shows at a time.
        mGifIcon.setVisibility(VISIBLE);
        mPngIcon.setVisibility(GONE);
    }

    public void setLoadingPngIcon(int resId) {
        mPngIcon.setImageResource(resId);
        mPngIcon.setVisibility(VISIBLE);
        mGifIcon.setVisibility(GONE);
    }

    public void setLoadingText(String text) {
        mTipsText.setText(text);
    }

    public void setLoadingProgressGifThumb(int resId) {
        mGifThumb.setGif(resId);
        // Same pairing as the icon: the GIF thumb shows and the PNG thumb is hidden.
        mGifThumb.setVisibility(VISIBLE);
        mPngThumb.setVisibility(GONE);
    }

    public void setLoadingProgressPngThumb(int resId) {
        mPngThumb.setImageResource(resId);
        mPngThumb.setVisibility(VISIBLE);
        mGifThumb.setVisibility(GONE);
    }

    public void setLoadingTextColor(int color) {
        mTipsText.setTextColor(color);
    }

    public void setLoadingTextSize(float size) {
        // TextView.setTextSize reads the value in sp.
        mTipsText.setTextSize(size);
    }
}
