/*
 * Commits one crash record through CSMasterLogTrackInfo and checks the form GameBox received. The
 * form carries the game id, the channel from Constants.CHANNID as the referer, and return_json set
 * to 1. Its content is the exception text, the method key and the thread name joined by tabs.
 */
package rendavik.cs.com.rendavik.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import rendavik.cs.com.rendavik.common.Constants;
import stub.GameBox;

/** The crash-log upload; its answer ends the process, so the test never runs it. */
@RunWith(RobolectricTestRunner.class)
public class CSMasterLogTrackInfoTest {

    @Test
    public void crashLogIsPostedAsTheSdkLogForm() throws Exception {
        GameBox.start();
        Constants.CHANNID = "box_official";
        // The argument list is the method key followed by the thread name; in the posted content
        // both follow the exception text, each after a tab.
        ArrayList<Object> args = new ArrayList<Object>(Arrays.asList(CSMasterLogTrackInfo.KEY_METHOD_UNKNOWN_CRASH, "main"));
        CSMasterLogTrackInfo.getInstance(RuntimeEnvironment.getApplication(), "5201", "java.lang.NullPointerException", args).commit();
        // The upload runs off the test thread, so the test polls GameBox.LOGS every 50 ms for up
        // to 30 s; if nothing arrives, get(0) below throws.
        for (long end = System.currentTimeMillis() + 30000; GameBox.LOGS.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        Map<String, String> form = GameBox.LOGS.get(0);
        assertEquals("5201", form.get("field#[gid]"));
        assertEquals("box_official", form.get("field#[referer]"));
        assertEquals("java.lang.NullPointerException\tunknownCrash\tmain", form.get("field#[content]"));
        assertEquals("1", form.get("return_json"));
        // The answer's System.exit waits on the main looper: drop it instead of running it.
        ShadowPausedMessageQueue queue = (ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue());
        // This second wait lasts until handling the answer has queued a message on the main
        // looper; reset then discards that message unrun.
        for (long end = System.currentTimeMillis() + 30000; queue.isIdle() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertFalse(queue.isIdle());
        queue.reset();
    }
}
