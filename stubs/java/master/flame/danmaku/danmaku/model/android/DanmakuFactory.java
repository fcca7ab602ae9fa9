/*
 * Stand-in for DanmakuFlameMaster's danmaku factory (the library is not served). DanmakuView draws
 * every comment as TYPE_SCROLL_RL, the one type the app asks for.
 */
package master.flame.danmaku.danmaku.model.android;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class DanmakuFactory {

    public BaseDanmaku createDanmaku(int type) {
        return new BaseDanmaku();
    }
}
