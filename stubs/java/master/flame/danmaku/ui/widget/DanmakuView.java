/*
 * Stand-in for DanmakuFlameMaster's DanmakuView (the library is not served): a view that draws the
 * comments added to it, each crossing it from the right edge to the left one in a row of its own,
 * on a clock that start, pause and resume drive.
 */
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DanmakuView extends View {
    private final List<BaseDanmaku> mItems = new ArrayList<>();
    private final Map<BaseDanmaku, Integer> mRows = new IdentityHashMap<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DanmakuTimer mTimer = new DanmakuTimer();
    private DrawHandler.Callback mCallback;
    private volatile boolean mPrepared;
    private volatile boolean mStarted;
    private volatile boolean mPaused;
    /** uptime at which the clock read 0 */
    private long mBaseUptime;
    private long mPausedAt;
    private int mNextRow;

    public DanmakuView(Context context) {
        this(context, null);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(DrawHandler.Callback callback) {
        mCallback = callback;
    }

    public void enableDanmakuDrawingCache(boolean enable) {
        setDrawingCacheEnabled(enable);
    }

    /**
     * Takes the parser's comments, then reports prepared() on the main thread.
     */
    public void prepare(BaseDanmakuParser parser, DanmakuContext context) {
        // The DanmakuContext is never read here, so its settings change nothing. The library takes
        // its display settings from that context.
        IDanmakus danmakus = parser.getDanmakus();
        synchronized (mItems) {
            mItems.clear();
            if (danmakus != null) {
                mItems.addAll(danmakus.getItems());
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mPrepared = true;
                if (mCallback != null) {
                    mCallback.prepared();
                }
            }
        });
    }

    public boolean isPrepared() {
        return mPrepared;
    }

    public void start() {
        mBaseUptime = SystemClock.uptimeMillis();
        mStarted = true;
        mPaused = false;
        postInvalidate();
    }

    public void pause() {
        if (mStarted && !mPaused) {
            mPausedAt = SystemClock.uptimeMillis();
            mPaused = true;
        }
    }

    public void resume() {
        if (mPaused) {
            mBaseUptime += SystemClock.uptimeMillis() - mPausedAt;
            mPaused = false;
            postInvalidate();
        }
    }

    public void release() {
        mStarted = false;
        mPrepared = false;
        synchronized (mItems) {
            mItems.clear();
            mRows.clear();
        }
    }

    /**
     * @return ms since start(), paused time left out; 0 before start()
     */
    public long getCurrentTime() {
        if (!mStarted) {
            return 0;
        }
        return (mPaused ? mPausedAt : SystemClock.uptimeMillis()) - mBaseUptime;
    }

    /**
     * May be called from any thread.
     */
    public void addDanmaku(BaseDanmaku danmaku) {
        synchronized (mItems) {
            mItems.add(danmaku);
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mStarted) {
            return;
        }
        long now = getCurrentTime();
        mTimer.currMillisecond = now;
        if (mCallback != null) {
            mCallback.updateTimer(mTimer);
        }
        boolean left = false;
        synchronized (mItems) {
            Iterator<BaseDanmaku> it = mItems.iterator();
            while (it.hasNext()) {
                BaseDanmaku danmaku = it.next();
                long elapsed = now - danmaku.getTime();
                if (elapsed > danmaku.duration) {
                    it.remove();
                    mRows.remove(danmaku);
                    continue;
                }
                left = true;
                if (elapsed >= 0) {
                    drawDanmaku(canvas, danmaku, elapsed);
                }
            }
        }
        if (!left) {
            if (mCallback != null) {
                mCallback.drawingFinished();
            }
        } else if (!mPaused) {
            postInvalidateOnAnimation();
        }
    }

    private void drawDanmaku(Canvas canvas, BaseDanmaku danmaku, long elapsed) {
        String text = String.valueOf(danmaku.text);
        mPaint.setTextSize(danmaku.textSize);
        float width = mPaint.measureText(text) + 2 * danmaku.padding;
        float height = danmaku.textSize + 2 * danmaku.padding;
        Integer row = mRows.get(danmaku);
        if (row == null) {
            int rows = Math.max(1, (int) (getHeight() / height));
            // A row is picked round-robin by order of first draw, with no check of what already
            // fills it. The library's layout looks for a row with room for the new comment.
            row = mNextRow++ % rows;
            mRows.put(danmaku, row);
            if (mCallback != null) {
                mCallback.danmakuShown(danmaku);
            }
        }
        float x = getWidth() - (getWidth() + width) * elapsed / danmaku.duration;
        float top = row * height;
        if (danmaku.borderColor != 0) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(danmaku.borderColor);
            canvas.drawRect(x, top, x + width, top + height, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
        }
        mPaint.setColor(danmaku.textColor);
        canvas.drawText(text, x + danmaku.padding, top + danmaku.padding - mPaint.ascent(), mPaint);
    }
}
