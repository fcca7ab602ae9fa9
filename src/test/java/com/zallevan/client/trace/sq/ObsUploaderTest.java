/*
 * Checks ObsUploader.uploadLogs from start to finish. After a line has been written through Log2,
 * the logs are packed into a zip and sent to ObsServer, and the listener gets onSuccess with the
 * text "success". CloudApi is started too, because the test name ties the upload to a signed URL.
 * The stored object key must begin with logs/ followed by the bundle's pkgName, and end in .zip.
 */
package com.zallevan.client.trace.sq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.request.RequestFactory;
import com.cylara.utils.AppInitializer;
import com.cylara.utils.BSLog;
import com.cylara.utils.Log2;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.CloudApi;
import stub.ObsServer;

@RunWith(RobolectricTestRunner.class)
public class ObsUploaderTest {

    @Test
    public void logsAreZippedAndPutToTheSignedUrl() throws Exception {
        CloudApi.start();
        ObsServer.start();
        CloudAppClient.init(RuntimeEnvironment.getApplication(), null);
        AppInitializer.init(RuntimeEnvironment.getApplication());
        // Logging is set up and one line is written before the upload, so the archive has log
        // content to pack.
        BSLog.setupDefault();
        Log2.info("ObsUploaderTest", "a line for the log archive");
        Bundle bundle = new Bundle();
        bundle.putString("userId", "user-1");
        bundle.putString("userPhoneId", "phone-1");
        bundle.putString("pkgName", "com.demo.game");
        RequestFactory.getRequest().putBundle(bundle);
        // Listener results go into a blocking queue, so the loop can wait for them with a timeout.
        BlockingQueue<String> result = new LinkedBlockingQueue<>();

        ObsUploader.uploadLogs(bundle, new IRequestListener() {
            @Override
            public void onSuccess(String s) {
                result.add("success:" + s);
            }

            @Override
            public void onError(String s) {
                result.add("error:" + s);
            }
        });

        String outcome = null;
        // Each round runs pending main-looper work and then waits up to 50 ms for a result; after
        // at most about 20 seconds outcome is still null and the assertion fails.
        for (int i = 0; i < 400 && outcome == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            outcome = result.poll(50, TimeUnit.MILLISECONDS);
        }
        assertEquals("success:success", outcome);
        // The key prefix comes from the bundle's pkgName; on failure the message lists every
        // stored key.
        assertTrue(ObsServer.OBJECTS.keySet().toString(),
                ObsServer.OBJECTS.keySet().stream().anyMatch(k -> k.startsWith("logs/com.demo.game/") && k.endsWith(".zip")));
    }
}
