/*
 * Builds throwaway APKs as zip files holding only the given entry names, points the application's
 * sourceDir at each one, and checks the channel ChannelUtil.getChannelId reads from its entries.
 */
package rendavik.cs.com.rendavik.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The channel entry inside the APK. */
@RunWith(RobolectricTestRunner.class)
public class ChannelUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every entry is empty, since only the names matter. Setting sourceDir on the application's
     * ApplicationInfo is what sends the lookup to this file.
     */
    private String channelOf(Application app, String... entries) throws Exception {
        File apk = tmp.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String e : entries) {
                zip.putNextEntry(new ZipEntry(e));
                zip.closeEntry();
            }
        }
        app.getApplicationInfo().sourceDir = apk.getPath();
        return ChannelUtil.getChannelId(app);
    }

    @Test
    public void channelIsTheTextAfterTheFirstUnderscoreOfTheFirstMarkerEntry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // From "META-INF/mtchannel_toutiao_01" the text after the first underscore is
        // "toutiao_01"; the later marker entry is not used.
        assertEquals("toutiao_01", channelOf(app, "classes.dex", "META-INF/mtchannel_toutiao_01", "META-INF/mtchannel_other"));
        assertEquals("", channelOf(app, "classes.dex", "META-INF/MANIFEST.MF"));
        // A marker with no underscore yields the empty string, as does an APK with no marker entry
        // at all.
        assertEquals("", channelOf(app, "META-INF/mtchannel"));
    }
}
