/*
 * Tests UploadManager uploading APKs over a socket channel to UploadServer, which installs them.
 * Before each test, connectSocket opens the channel for phone-1 at CloudApi.BOX_HOST and
 * UploadServer.APORT. uploadApp reports through the shared listener into the results queue. A zip
 * with a manifest entry installs and returns its pkgName. One without a manifest fails with the
 * package manager's parse error, and its server copy is deleted. A blacklisted package fails and
 * is not installed.
 */
package com.zallevan.client.utils.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.FileMimeType;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.request.RequestFactory;
import com.cylara.utils.AppInitializer;

import java.io.File;
import java.io.FileOutputStream;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.CloudApi;
import stub.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class UploadManagerTest {

    /** "success:..." or "error:..." per result. */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    private final IRequestListener listener = new IRequestListener() {
        @Override
        public void onSuccess(String s) {
            results.add("success:" + s);
        }

        @Override
        public void onError(String s) {
            results.add("error:" + s);
        }
    };

    @Before
    public void connect() throws Exception {
        UploadServer.start();
        CloudAppClient.init(RuntimeEnvironment.getApplication(), null);
        AppInitializer.init(RuntimeEnvironment.getApplication());
        Bundle bundle = new Bundle();
        bundle.putString("userId", "user-1");
        bundle.putString("userPhoneId", "phone-1");
        bundle.putString("address", CloudApi.BOX_HOST);
        bundle.putInt("aport", UploadServer.APORT);
        RequestFactory.getRequest().putBundle(bundle);
        UploadManager.connectSocket(bundle);
        // The loop waits up to about 20 seconds for phone-1 to appear in fileUploaders; if it
        // never does, the assertion fails setUp.
        for (int i = 0; i < 400 && !UploadManager.fileUploaders.containsKey("phone-1"); i++) {
            Thread.sleep(50);
        }
        assertTrue("upload channel open", UploadManager.fileUploaders.containsKey("phone-1"));
    }

    /**
     * Returns the first queued result, running main-looper work between polls; after about 20
     * seconds with no result it returns null.
     */
    private String await() throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String result = results.poll();
            if (result != null) {
                return result;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Writes a zip with one 150 KB entry. The entry is AndroidManifest.xml when apk is true and
     * readme.txt otherwise, so the same helper gives a file that UploadServer either installs or
     * rejects.
     */
    private static File file(String name, boolean apk) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(apk ? "AndroidManifest.xml" : "readme.txt"));
            zip.write(new byte[150 * 1024]);
            zip.closeEntry();
        }
        return file;
    }

    @Test
    public void apkIsUploadedAndInstalledOnTheCloudPhone() throws Exception {
        File apk = file("game.apk", true);
        UploadManager.uploadApp("com.demo.game", apk.getPath(), null, FileMimeType.APK, listener);

        String result = await();
        assertTrue(String.valueOf(result), result.startsWith("success:"));
        // The text after the 8-character "success:" prefix is JSON naming the installed package.
        assertEquals("com.demo.game", new JSONObject(result.substring(8)).getString("pkgName"));
        assertTrue(UploadServer.INSTALLED.contains("com.demo.game"));
        // Once the upload has ended, getCurrentSet holds no entries.
        assertTrue(UploadManager.getCurrentSet().isEmpty());
    }

    @Test
    public void apkThatDoesNotInstallIsReportedWithThePackageManagerCodeAndItsCopyDeleted() throws Exception {
        File notApk = file("broken.apk", false);
        UploadManager.uploadApp("com.demo.broken", notApk.getPath(), null, FileMimeType.APK, listener);

        String result = await();
        assertTrue(String.valueOf(result), result.startsWith("error:"));
        // The text after the 6-character "error:" prefix is JSON whose message carries the package
        // manager's INSTALL_PARSE_FAILED_NOT_APK.
        assertTrue(result, new JSONObject(result.substring(6)).getString("message").contains("INSTALL_PARSE_FAILED_NOT_APK"));
        // The server copy can still exist when the error arrives, so this waits up to about 20
        // seconds until no stored file ends in broken.apk.
        for (int i = 0; i < 400 && UploadServer.FILES.keySet().stream().anyMatch(n -> n.endsWith("broken.apk")); i++) {
            Thread.sleep(50);
        }
        assertFalse(UploadServer.FILES.keySet().stream().anyMatch(n -> n.endsWith("broken.apk")));
        assertFalse(UploadServer.INSTALLED.contains("com.demo.broken"));
    }

    @Test
    public void blacklistedApkIsNotUploaded() throws Exception {
        // The stored blacklist blocks com.bad.game by prefix, so uploadApp reports an error,
        // nothing is installed and getCurrentSet stays empty.
        com.zallevan.client.utils.Utils.getPlayConfigPrefs().edit()
                .putString("cloud_app_sp_install_black_list", "{\"installBlacklist\":[\"com.bad\"]}").commit();
        UploadManager.uploadApp("com.bad.game", file("bad.apk", true).getPath(), null, FileMimeType.APK, listener);

        String result = await();
        assertTrue(String.valueOf(result), result.startsWith("error:"));
        assertFalse(UploadServer.INSTALLED.contains("com.bad.game"));
        assertTrue(UploadManager.getCurrentSet().isEmpty());
    }
}
