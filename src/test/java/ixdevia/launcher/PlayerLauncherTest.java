/*
 * Drives PlayerLauncher.launch with start and join bundles, using CloudApi and ObsServer, and
 * waits until AcsPlayerService reports playing. It then reads the request singleton's bundle to
 * see what the launch stored: package, device, room session and member id. Other tests cover an
 * unknown method rejected through the callback's onFailure, a refused licence cache entry being
 * dropped, a hang-up time request, the trace paths for three JSON types, and upload of a finished
 * perf record. tearDown closes the service and waits for state 5 or 0.
 */
package ixdevia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import cloudplay.sdk.core.cache.PlayerLicenseCache;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.utils.AppInitializer;
import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.player.AcsPlayerService;
import com.zallevan.client.request.RequestFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.io.ByteArrayInputStream;

import stub.CloudApi;
import stub.ObsServer;

/** Launches through PlayerLauncher against the stand-in cloud API and the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayerLauncherTest {

    private Application app;
    /**
     * Holds the argument array of each onFailure call; element 0 is the error code the app
     * receives.
     */
    private final java.util.List<Object[]> failures = new java.util.concurrent.CopyOnWriteArrayList<>();

    static final class Result implements IRequestListener {
        volatile String success;
        volatile String error;

        @Override
        public void onSuccess(String result) {
            success = result;
        }

        @Override
        public void onError(String result) {
            error = result;
        }
    }

    @Before
    public void setUp() throws Exception {
        CloudApi.start();
        ObsServer.start();
        CloudApi.reset(2, 0);
        app = RuntimeEnvironment.getApplication();
        CloudAppClient.Callback callback = (CloudAppClient.Callback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{CloudAppClient.Callback.class}, (p, m, a) -> {
                    if (m.getName().equals("onFailure")) {
                        failures.add(a);
                    }
                    return null;
                });
        CloudAppClient.init(app, callback);
    }

    /** Robolectric drops what the player thread has not handled yet when a test ends: wait for the release. */
    @After
    public void tearDown() throws Exception {
        AcsPlayerService.getInstance().close();
        await(() -> AcsPlayerService.getInstance().getStateCode() == 5 || AcsPlayerService.getInstance().getStateCode() == 0);
    }

    /**
     * Unlike the polling loops in the other test classes, this one fails the test after 20 seconds
     * instead of returning.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * Builds a start bundle whose token, secret and traceId are derived from the user name;
     * useQueue false asks for a start without a queue.
     */
    private static Bundle start(String user, String phone) {
        Bundle b = new Bundle();
        b.putString("method", "start");
        b.putBoolean("useQueue", false);
        b.putString("pkgName", "com.example.game");
        b.putString("userId", user);
        b.putString("userPhoneId", phone);
        b.putString("accessToken", "token-" + user);
        b.putString("secretKey", "secret-" + user);
        b.putString("traceId", "trace-" + user);
        return b;
    }

    /**
     * Returns only once isPlaying is true, so later reads of the request bundle see the launched
     * session.
     */
    private static void playing(Bundle launch) throws InterruptedException {
        PlayerLauncher.getInstance().launch(launch);
        await(() -> AcsPlayerService.getInstance().isPlaying());
    }

    @Test
    public void startWithoutQueuePlaysTheAllocatedStream() throws Exception {
        playing(start("u1", "phone-1"));

        // After the launch the request bundle holds the stream: pkgs is the requested package, and
        // deviceId is the device CloudApi assigned to phone-1.
        Bundle stream = RequestFactory.getRequest().getBundle();
        assertEquals("com.example.game", stream.getString("pkgs"));
        assertEquals(CloudApi.deviceOf("phone-1"), stream.getString("deviceId"));
    }

    @Test
    public void joinEntersTheRoomOfAnotherSession() throws Exception {
        playing(start("u6", "phone-6"));
        // The first session's room is read, and that player is closed through tearDown before u7
        // joins the room.
        String room = RequestFactory.getRequest().getBundle().getString("roomSession");
        tearDown();
        Bundle join = new Bundle();
        join.putString("method", "join");
        join.putString("roomSession", room);
        join.putString("userId", "u7");
        join.putString("accessToken", "token-u7");
        join.putString("secretKey", "secret-u7");

        // The join bundle has no package or phone id; after joining, the request bundle holds the
        // same roomSession and pkgs "qcom.android".
        playing(join);

        assertEquals(room, RequestFactory.getRequest().getBundle().getString("roomSession"));
        assertEquals("qcom.android", RequestFactory.getRequest().getBundle().getString("pkgs"));
    }

    @Test
    public void cachedLicenceIsVerifiedRefusedDroppedAndTheFullStartRuns() throws Exception {
        // A licence saved with room session "stale-room" passes checkLicense before the launch.
        Bundle cached = start("u2", "phone-2");
        cached.putString("roomSession", "stale-room");
        PlayerLicenseCache.getInstance().save(cached, cached);
        assertTrue(PlayerLicenseCache.getInstance().checkLicense("com.example.game", "phone-2"));

        // The launch rejects the cached licence, removes the entry and runs a full start, so
        // checkLicense fails afterwards and the room session is a new one.
        playing(start("u2", "phone-2"));

        assertFalse(PlayerLicenseCache.getInstance().checkLicense("com.example.game", "phone-2"));
        assertFalse("stale-room".equals(RequestFactory.getRequest().getBundle().getString("roomSession")));
    }

    @Test
    public void otherMethodsAreRejectedWithoutARequest() throws Exception {
        Bundle b = start("u3", "phone-3");
        // A method other than start or join is refused before any request is made, so CloudApi
        // never assigns a device to phone-3.
        b.putString("method", "resume");
        PlayerLauncher.getInstance().launch(b);
        // -1000 (invalid_params) reaches the app as 5021001.
        await(() -> failures.stream().anyMatch(f -> f[0].equals(5021001)));

        assertEquals(null, CloudApi.deviceOf("phone-3"));
    }

    @Test
    public void hangUpTimeIsSetForThePlayingPhone() throws Exception {
        playing(start("u4", "phone-4"));
        Result r = new Result();

        // Asks for a hang-up time of 300 for the playing phone; the success response's data echoes
        // hangUpTime 300.
        PlayerLauncher.getInstance().requestHangUp(300, 0, r);
        await(() -> r.success != null || r.error != null);

        assertEquals(300, new JSONObject(r.success).getJSONObject("data").getInt("hangUpTime"));
    }

    @Test
    public void tracesGoToTheirPaths() throws Exception {
        CloudApi.TRACES.clear();
        // Each of the three calls posts one trace, and CloudApi records the path of each. Stats
        // must go to a path ending /upload, strm_profile to /profile and the behavior info to
        // /behavior.
        PlayerLauncher.getInstance().dispatchStateJson(new JSONObject().put("type", "strm_session_stats"));
        PlayerLauncher.getInstance().dispatchDetailJson(new JSONObject().put("type", "sdk_player_behavior_info"));
        PlayerLauncher.getInstance().postLaunchJson(new JSONObject().put("type", "strm_profile"));
        await(() -> CloudApi.TRACES.size() == 3);

        for (JSONObject t : CloudApi.TRACES) {
            String type = t.getJSONObject("body").getString("type");
            String path = t.getString("path");
            assertTrue(path, type.equals("strm_session_stats") ? path.endsWith("/upload")
                    : type.equals("strm_profile") ? path.endsWith("/profile") : path.endsWith("/behavior"));
        }
    }

    @Test
    public void finishedPerfRecordIsZippedAndUploadedUnderTheSession() throws Exception {
        playing(start("u5", "phone-5"));
        // A perf file is written, and onStatus gets code 29 with msg holding the file's path
        // followed by ";0"; that file is then zipped and uploaded.
        File perf = new File(app.getCacheDir(), "perf_video.txt");
        Files.write(perf.toPath(), "1 2 3\n".getBytes(StandardCharsets.UTF_8));
        AcsPlayer.AcsArgs finished = new AcsPlayer.AcsArgs();
        finished.code = 29;
        finished.msg = perf.getAbsolutePath() + ";0";

        AcsPlayerService.getInstance().onStatus(0, 2, finished);
        await(() -> ObsServer.OBJECTS.keySet().stream().anyMatch(k -> k.endsWith("/perf_video.zip")));

        String key = ObsServer.OBJECTS.keySet().stream().filter(k -> k.endsWith("/perf_video.zip")).findFirst().get();
        // The zip's key starts with perf_log/ and the current session's memberId, and an info.json
        // object sits beside it under the same prefix.
        assertTrue(key, key.startsWith("perf_log/" + RequestFactory.getRequest().getBundle().getString("memberId") + "/"));
        assertTrue(ObsServer.OBJECTS.containsKey(key.replace("perf_video.zip", "info.json")));
        // The first entry in the zip keeps the perf file's own name.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(ObsServer.OBJECTS.get(key)))) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals("perf_video.txt", entry.getName());
        }
    }
}
