/*
 * Stand-in for DanmakuFlameMaster's DanmakuContext (the library is not served): holds the factory
 * of the comments.
 */
package master.flame.danmaku.danmaku.model.android;

public class DanmakuContext {
    public final DanmakuFactory mDanmakuFactory = new DanmakuFactory();

    public static DanmakuContext create() {
        return new DanmakuContext();
    }
}
