/*
 * Abstract video decoding player built on BaseMediaCodec: subclasses supply the output Surface and
 * the view binding, while this class configures the decoder against that Surface, rebuilds the
 * decoder on reset and tracks whether output can be drawn. The setup result is kept in drawable,
 * and isVideo requires it together with running and drawableReady, which loadState sets after
 * restoring the orientation values. Input errors ask PlayerFeature for an I-frame once per wait
 * for a key frame.
 */
package com.cylara.acsdk.media.codec;

import android.os.Bundle;
import android.view.Surface;
import android.view.View;

import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.FilterListener;
import com.cylara.acsdk.media.MediaFilter;
import com.cylara.utils.Logger;

import zennorio.sdk.core.player.PlayerListener;

/**
 * 视频解码播放器。
 */
public abstract class CodecPlayer extends BaseMediaCodec {
    /**
     * Packed value: getRotation reads bits 0-7 and getFrameRotation bits 8-15, so 0xB45A gives 90
     * and 180; the initial -1 yields 255 for both.
     */
    public int orientation; // 低8位：旋转角度；8-15位：帧旋转角度
    public int frameOrientation; // 视频帧方向
    public boolean drawable; // 编解码器配置成功
    protected boolean drawableReady;
    protected int resetCount;

    /**
     * 构造器。
     */
    public CodecPlayer(final String tag, final FilterListener next) {
        super(tag, 2, next);
        orientation = -1;
        frameOrientation = -1;
        resetCount = 0;
        // Each command name maps to a listener object holding this player, filled once from the
        // constructor.
        registerCallbacks();
    }

    /**
     * 注册Listener。
     */
    private void registerCallbacks() {
        listeners.put("setPlayCallback", new PlayCallbackSetter(this));
        listeners.put("changeOrientation", new OrientationListener(this));
        listeners.put("bindVideoView", new VideoViewBinder(this));
        listeners.put("changeCodecId", new CodecIdListener(this));
        listeners.put("buffering", new BufferingListener(this));
        listeners.put("setDrawable", new DrawableListener(this));
    }

    /**
     * 从保存的状态读取方向参数。
     */
    @Override
    protected void loadState() {
        super.loadState();
        // A restored player counts as ready to draw; isVideo still also needs running and a
        // successful setup.
        drawableReady = true;
        orientation = savedState.getInt("orientation");
        frameOrientation = savedState.getInt("frameOrientation");
    }

    /**
     * 获取Surface并配置编解码器。
     *
     * @param format 配置参数
     * @return 是否成功
     */
    @Override
    protected boolean startCodec(final Bundle format) {
        Surface surface = getSurface();
        // A Surface that exists but reports invalid is treated like none, so configureWithSurface
        // only receives a valid Surface or null.
        boolean isValid = (surface != null && surface.isValid());
        if (surface == null) {
            Logger.info(tag, "Surface=" + surface);
        } else {
            Logger.info(tag, "Surface=" + surface + ", isValid()=" + isValid);
        }
        // Surface无效时以null配置。
        if (!isValid) {
            surface = null;
        }
        return configureWithSurface(surface, format);
    }

    @Override
    protected void handleReset() {
        Logger.info(tag, "[handleResetCodec] enter. times=" + (++resetCount));
        resetting = true;
        PlayerListener listener = renderListener;
        if (listener != null) {
            // Cleared before onRendering(false) is reported, so the listener learns that rendering
            // stopped during the rebuild.
            renderNotified = false;
            listener.onRendering(false);
        }
        handleRelease();
        Logger.info(tag, "re-create MediaCodec");
        MediaFilter.releaseCodec(tag, codec);
        codec = MediaFilter.createDecoder(getMime());
        // resetCount counts consecutive attempts: a successful setup zeroes it, while a failure
        // keeps it and calls resetCodec(true), so the next log shows the running total.
        if (handleSetup()) {
            resetCount = 0;
        } else {
            resetCodec(true);
        }
        resetting = false;
        Logger.info(tag, "[handleResetCodec] leave.");
    }

    /**
     * 配置编解码器，并记录结果。
     *
     * @return true如果配置成功
     */
    @Override
    protected boolean handleSetup() {
        return drawable = super.handleSetup();
    }

    /**
     * 运行中且可绘制时为true。
     *
     * @return true则播放有效
     */
    @Override
    protected boolean isVideo() {
        return (running && drawable && drawableReady);
    }

    /**
     * 提取旋转角度（orientation的低8位）。
     *
     * @return 旋转角度
     */
    public int getRotation() {
        return (orientation & 0xFF);
    }

    /**
     * 提取帧旋转角度（orientation的8-15位）。
     *
     * @return 帧旋转角度
     */
    public int getFrameRotation() {
        return ((orientation >> 8) & 0xFF);
    }

    @Override
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);
        // Disabling clears renderNotified; in sync mode message 104 is also sent.
        if (!enable) {
            renderNotified = false;
            if (syncMode) {
                sendEmptyMessage(104);
            }
        }
    }

    /**
     * 错误处理，请求IDR。
     */
    @Override
    protected void onInputError(final String msg, final StreamSample sample) {
        Logger.warn(tag, msg + sample);
        // The flag keeps repeated input errors from sending more I-frame requests until it is
        // cleared.
        if (!waitingKeyFrame) {
            // 标记等待关键帧并请求I帧。
            waitingKeyFrame = true;
            PlayerFeature.getInstance().requestIframe();
        }
    }

    protected abstract Surface getSurface();

    protected abstract void bindView(final View view);
}
