package com.cylara.acsdk.widget;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.FilterManager;
import com.cylara.utils.Logger;

/**
 * Shows an RTMP stream (setUrl) on a surface: playback runs while the surface exists, and the
 * samples go through the decoder chains onto it. The handler takes the player's messages 100
 * (error), 101 (disconnect) and 102 (first key frame: rendering starts).
 */
public final class RtmpPlayerLayout extends FrameLayout implements Handler.Callback {
    final Handler handler = new Handler(Looper.getMainLooper(), this);
    final FilterManager decoder = new FilterManager();
    boolean rendering;
    private final SurfaceView surfaceView;
    private final PlayerCallback player = new PlayerCallback(this);
    private String url;
    private int openTracks;

    public RtmpPlayerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        surfaceView.getHolder().addCallback(new PlayerSurfaceCallback(this));
        decoder.createFilters(FilterManager.getAudioPlayFeature());
        decoder.createFilters(FilterManager.getVideoPlayFeature());
    }

    public void setUrl(String url) {
        this.url = url;
    }

    void startPlayback() {
        decoder.bindVideoView(surfaceView);
        player.start(url);
    }

    void stopPlayback() {
        player.stop();
        decoder.quit(1);
        decoder.quit(2);
        openTracks = 0;
        rendering = false;
    }

    /**
     * Opens a track's chain at its configuration sample, then decodes every sample of it.
     */
    void decodeSample(int trackId, StreamSample s) {
        if ((openTracks & trackId) == 0 && s.isConfigFrame()) {
            Bundle params = new Bundle();
            params.putString("mime", trackId == 1 ? MediaFormat.MIMETYPE_AUDIO_AAC : MediaFormat.MIMETYPE_VIDEO_AVC);
            decoder.openChain(trackId, params);
            openTracks |= trackId;
        }
        if ((openTracks & trackId) != 0)
            decoder.process(trackId, s);
    }

    @Override
    public boolean handleMessage(Message msg) {
        Logger.info("RtmpPlayerLayout", "message " + msg.what + " from " + url);
        if (msg.what == 102)
            rendering = true;
        else
            stopPlayback();
        return true;
    }
}
