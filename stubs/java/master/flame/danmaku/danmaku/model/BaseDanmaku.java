/*
 * Stand-in for DanmakuFlameMaster's BaseDanmaku (the library is not served): one comment that
 * DanmakuView moves across itself.
 */
package master.flame.danmaku.danmaku.model;

public class BaseDanmaku {
    /** scrolls from the right edge to the left one */
    public static final int TYPE_SCROLL_RL = 1;

    public CharSequence text;
    public int padding;
    public float textSize;
    public boolean isLive;
    public int textColor;
    /** 0 draws no border */
    public int borderColor;
    /** how long it takes to cross the view, in ms */
    public long duration = 4000;
    private long time;

    /**
     * @param time when it enters, on the view's clock (DanmakuView.getCurrentTime)
     */
    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
