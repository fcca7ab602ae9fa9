package com.sq.sdk.zennorio;

import com.zallevan.client.widget.BaseStartLoadingView;

/**
 * The host's start-loading customisation; a 0 or null field keeps the SDK's default.
 */
public class LoadingUIConfig {
    public BaseStartLoadingView startLoadingView;
    public int loadingLayoutBackgroundResId;
    public int tipsGifIconResId;
    public int tipsPngIconResId;
    public int progressGifThumbResId;
    public int progressPngThumbResId;
    public int tipsTextColor;
    public float tipsTextSize;
    public String tipsText;
}
