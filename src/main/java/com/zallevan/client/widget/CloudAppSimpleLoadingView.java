/*
 * A lighter loading overlay that shows a single spinning CircularProgressDrawable in place of the
 * GIF and progress bar. Its initViews override skips the parent's findViews, so the inherited view
 * fields stay null. Its onStartLoading never starts the progress animator, so the parent's resume
 * and onDetached code does nothing here. The spinner starts on each start and stops once the
 * parent's fade has ended.
 */
package com.zallevan.client.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zallevan.client.utils.Utils;
import com.sq.sdk.zennorio.R;

public class CloudAppSimpleLoadingView extends CloudAppLoadingView {

    private CircularProgressDrawable progressDrawable;
    private ImageView loadingImageView;

    public CloudAppSimpleLoadingView(Context context) {
        this(context, null);
    }

    public CloudAppSimpleLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CloudAppSimpleLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initViews(Context context) {
        setBackgroundResource(R.drawable.loading_background);
        View contentView = View.inflate(context, R.layout.simple_view_loading, this);
        loadingImageView = contentView.findViewById(R.id.loading_image);
        progressDrawable = new CircularProgressDrawable(context);
        progressDrawable.setStrokeWidth(Utils.dpToPx(context, 3));
        // With a single color, the spinner never cycles colors.
        progressDrawable.setColors(new int[]{Color.parseColor("#386bf3")});
        progressDrawable.setStrokeCap(Paint.Cap.ROUND);

        loadingImageView.setImageDrawable(progressDrawable);
    }

    @Override
    public void onFinishAnimationEnd() {
        // The parent call runs first, so the float-menu message is sent before the spinner stops.
        super.onFinishAnimationEnd();
        if (progressDrawable != null) {
            progressDrawable.stop();
        }
    }

    @Override
    public void onStartLoading() {
        setVisibility(VISIBLE);
        setAlpha(1f);
        if (progressDrawable != null) {
            progressDrawable.start();
        }
    }
}
