/*
 * Calls CopyCard.screenShot on a bare Activity, runs the posted capture on the main looper, and
 * checks that a decodable image wider than one pixel exists at external storage plus the given
 * directory and file name, with a toast naming that path.
 */
package rendavik.cs.com.rendavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The page's PrtScFun bridge: a screenshot of the screen saved where the page asks. */
@RunWith(RobolectricTestRunner.class)
public class CopyCardTest {

    @Test
    public void screenShotSavesThePictureUnderTheGivenPath() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new CopyCard(activity).screenShot("MainActivity", "CSGAME/ScreenImage", "box.png");
        shadowOf(Looper.getMainLooper()).idle();
        File file = new File(Environment.getExternalStorageDirectory(), "CSGAME/ScreenImage/box.png");
        assertTrue(file.isFile());
        assertTrue(BitmapFactory.decodeFile(file.getPath()).getWidth() > 1);
        assertEquals("截屏文件已保存至" + file.getPath(), ShadowToast.getTextOfLatestToast());
    }
}
