/*
 * A View that plays a GIF decoded into an android.graphics.Movie, taken from the gif attribute or
 * from setGif. onMeasure shrinks the movie to fit the available size, and onLayout centres it.
 * Each onDraw, while not paused, derives the frame time from the uptime clock and schedules the
 * next frame; visibility and screen callbacks stop that loop while hidden. pause freezes the
 * current frame. play shifts the start time so playback continues from that frame rather than
 * jumping.
 */
package com.zallevan.client.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.sq.sdk.zennorio.R;

public class GifView extends View {

    /**
     * -1 means no GIF; the movie stays null, onMeasure falls back to the suggested minimum size
     * and onDraw draws nothing.
     */
    private int gifResId = 0;
    private Movie movie = null;
    /**
     * Zero means playback has not started; the first unpaused draw sets it.
     */
    private long movieStartTime = 0;
    private int movieTime = 0;
    private float offsetX = 0;
    private float offsetY = 0;
    /**
     * Never above 1: onMeasure only shrinks the movie.
     */
    private float movieScale = 0;
    private int gifWidth = 0;
    private int gifHeight = 0;
    private volatile boolean paused = false;
    private boolean visibleToUser = true;
    /**
     * Used when the Movie reports a zero duration, which would otherwise make the modulo divide by
     * zero.
     */
    private final long defaultDuration= 2000L;

    public GifView(Context context) {
        this(context, null);
    }

    public GifView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void invalidateIfVisible() {
        if (visibleToUser) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                postInvalidateOnAnimation();
            } else {
                invalidate();
            }
        }
    }

    private void updateMovieTime() {
        long now = SystemClock.uptimeMillis();
        if (movieStartTime == 0) {
            movieStartTime = now;
        }

        long dur = movie.duration();

        if (dur == 0) {
            dur = defaultDuration;
        }

        // Loops over the duration: a start of 5000, now 7300 and duration 1000 give frame time
        // 300.
        movieTime = (int) ((now - movieStartTime) % dur);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.GifView, defStyleAttr,
                R.style.Widget_GifView);

        gifResId = a.getResourceId(R.styleable.GifView_gif, -1);
        paused = a.getBoolean(R.styleable.GifView_paused, false);

        a.recycle();

        if (gifResId != -1) {
            movie = Movie.decodeStream(getResources().openRawResource(gifResId));
        }
    }

    private void drawMovie(Canvas canvas) {
        movie.setTime(movieTime);
        canvas.save();
        canvas.scale(movieScale, movieScale);
        // Offsets are divided by the scale because the canvas is scaled: offsetX 50 with scale 0.5
        // is drawn at 100, which the scale maps back to 50 pixels.
        movie.draw(canvas, offsetX / movieScale, offsetY / movieScale);
        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie != null) {
            if (!paused) {
                updateMovieTime();
                drawMovie(canvas);
                invalidateIfVisible();
            } else {
                // Redraws the frozen frame without invalidating, which ends the per-frame redraw
                // loop.
                drawMovie(canvas);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The measured size equals the scaled GIF size, so these offsets are non-zero only when
        // the parent lays the view out at a different size.
        offsetX = (getWidth() - gifWidth) / 2f;
        offsetY = (getHeight() - gifHeight) / 2f;

        visibleToUser = getVisibility() == VISIBLE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie != null) {
            int movieWidth = movie.width();
            int movieHeight = movie.height();

            float scaleH = 1f;
            float scaleW = 1f;

            // Example: a movie 400 wide under a 200 limit gives scaleW 2. A height of 300 under
            // 600 keeps scaleH 1. The larger factor, 2, gives movieScale 0.5 and a measured size
            // of 200x150. UNSPECIFIED modes impose no limit.
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                int maximumWidth = MeasureSpec.getSize(widthMeasureSpec);
                if (movieWidth > maximumWidth) {
                    scaleW = (float) movieWidth / maximumWidth;
                }
            }

            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                int maximumHeight = MeasureSpec.getSize(heightMeasureSpec);
                if (movieHeight > maximumHeight) {
                    scaleH = (float) movieHeight / maximumHeight;
                }
            }

            float scale = Math.max(scaleW, scaleH);
            movieScale = 1f / scale;
            gifWidth = (int) (movieWidth * movieScale);
            gifHeight = (int) (movieHeight * movieScale);

            setMeasuredDimension(gifWidth, gifHeight);
        } else {
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        }
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // Screen off stops the redraw loop until the screen is on again.
        visibleToUser = (screenState == SCREEN_STATE_ON);
        invalidateIfVisible();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        visibleToUser = visibility == VISIBLE;
        invalidateIfVisible();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        visibleToUser = visibility == VISIBLE;
        invalidateIfVisible();
    }

    public void pause() {
        if (!paused) {
            paused = true;
            // One redraw shows the frozen frame; onDraw then stops scheduling further frames.
            invalidate();
        }
    }

    public void play() {
        if (paused) {
            paused = false;
            // Keeps the paused frame: paused at 300 and resumed at uptime 9000 gives a start of
            // 8700, so the first frame is 300.
            movieStartTime = SystemClock.uptimeMillis() - movieTime;
            invalidate();
        }
    }

    public void setGif(int gifResID) {
        if (gifResID != -1) {
            // -1 is ignored. The layout is re-requested because the new movie's size may differ.
            // movieStartTime is not reset, so the new movie's frame time is computed from the old
            // start.
            movie = Movie.decodeStream(getResources().openRawResource(gifResID));
            requestLayout();
            invalidate();
        }
    }
}
