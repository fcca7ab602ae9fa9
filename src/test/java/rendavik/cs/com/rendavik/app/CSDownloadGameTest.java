package rendavik.cs.com.rendavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import rendavik.cs.com.rendavik.util.UpdateNewVersion;

/** The page's DownloadGame bridge: a game APK through DownloadManager, with a progress dialog. */
@RunWith(RobolectricTestRunner.class)
public class CSDownloadGameTest {

    @Test
    public void anHttpsApkIsDownloadedWithProgressUntilItEnds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new CSDownloadGame(activity).getGameUrl("https://www.game-portal.example/download/xyyx.apk");
        assertEquals("正在下载", ShadowToast.getTextOfLatestToast());
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDm = shadowOf(dm);
        assertEquals(1, shadowDm.getRequestCount());
        long id = activity.getSharedPreferences("downloadcomplete", 0).getLong("refernece", -1);
        DownloadManager.Request request = shadowDm.getRequest(id);
        assertEquals("https://www.game-portal.example/download/xyyx.apk", shadowOf(request).getUri().toString());

        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        activity.getContentResolver().notifyChange(UpdateNewVersion.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.getContentResolver().notifyChange(UpdateNewVersion.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
    }

    @Test
    public void aPlainHttpLinkIsTakenAndATextWithoutHttpIsRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowDownloadManager shadowDm = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        new CSDownloadGame(activity).getGameUrl("http://www.game-portal.example/download/xyyx.apk");
        assertEquals("正在下载", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowDm.getRequestCount());
        new CSDownloadGame(activity).getGameUrl("market://details?id=x");
        assertEquals("下载链接有问题", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowDm.getRequestCount());
    }
}
