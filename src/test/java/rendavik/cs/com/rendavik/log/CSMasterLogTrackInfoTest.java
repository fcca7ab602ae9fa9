package rendavik.cs.com.rendavik.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.util.Map;

import rendavik.cs.com.rendavik.MainActivity;
import rendavik.cs.com.rendavik.util.SharedPreferenceUtil;
import stub.GameBox;

/** The crash-log upload; its answer ends the process, so the test never runs it. */
@RunWith(RobolectricTestRunner.class)
public class CSMasterLogTrackInfoTest {

    @Test
    public void crashAfterTwoStartsIsPostedOnceAsTheSdkLogForm() throws Exception {
        GameBox.start();
        GameBox.LOGS.clear();
        SharedPreferenceUtil.savePreference(RuntimeEnvironment.getApplication(), "firstInstall", false);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("main"), new NullPointerException());
        for (long end = System.currentTimeMillis() + 30000; GameBox.LOGS.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        Thread.sleep(2000);
        assertEquals(1, GameBox.LOGS.size());
        Map<String, String> form = GameBox.LOGS.get(0);
        assertEquals("5201", form.get("field#[gid]"));
        assertEquals("box_official", form.get("field#[referer]"));
        String content = form.get("field#[content]");
        assertTrue(content, content.startsWith("java.lang.NullPointerException") && content.endsWith("\tunknownCrash\tmain"));
        assertEquals("1", form.get("return_json"));
        // The answer's System.exit waits on the main looper: drop it instead of running it.
        ((ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue())).reset();
        second.destroy();
        first.destroy();
    }
}
