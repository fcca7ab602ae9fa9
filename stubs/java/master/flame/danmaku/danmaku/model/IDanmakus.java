/*
 * Stand-in for DanmakuFlameMaster's IDanmakus (the library is not served): a set of comments.
 */
package master.flame.danmaku.danmaku.model;

import java.util.List;

public interface IDanmakus {
    List<BaseDanmaku> getItems();
}
