package com.zallevan.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cylara.utils.AppInitializer;
import com.sq.sdk.zennorio.R;
import com.zallevan.client.queue.AcsQueueDialogActivity;
import com.zallevan.client.request.RequestFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stub.CloudApi;

/** The cloud client's jobs through CloudAppClient, against the stand-in cloud API. */
@RunWith(RobolectricTestRunner.class)
public class CloudAppClientTest {

    private Application app;
    /** The host's last onFailure, "code message". */
    private volatile String failure;

    /** Records what a request hands its listener. */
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
        CloudApi.reset(2, 0);
        app = RuntimeEnvironment.getApplication();
        CloudAppClient.Callback callback = (CloudAppClient.Callback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{CloudAppClient.Callback.class}, (p, m, a) -> {
                    if (m.getName().equals("onFailure")) {
                        failure = a[0] + " " + a[1];
                    }
                    return null;
                });
        CloudAppClient.init(app, callback);
        // the first init keeps the application of the first test; each test has its own
        AppInitializer.init(app);
    }

    public static Bundle user(String userId, String phone) {
        Bundle b = new Bundle();
        b.putString("userId", userId);
        b.putString("userPhoneId", phone);
        b.putString("accessToken", "token-" + userId);
        b.putString("secretKey", "secret-" + userId);
        return b;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            // the main looper's clock moves only when told: posts delayed by the client come due
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    private static String call(java.util.function.Consumer<Result> request) throws InterruptedException {
        Result r = new Result();
        request.accept(r);
        await(() -> r.success != null || r.error != null);
        if (r.success == null) {
            fail(r.error);
        }
        return r.success;
    }

    /**
     * Waits for the queue dialog to be started with the handle. Other screens carry a "handle" too:
     * the player screen gets the request's bundle, where onQueuing leaves "queuing", and a launch
     * of the test before may open it while this test runs.
     */
    private Intent awaitDialog(String handle) throws InterruptedException {
        Intent[] found = new Intent[1];
        await(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && i.getComponent() != null
                    && AcsQueueDialogActivity.class.getName().equals(i.getComponent().getClassName())
                    && handle.equals(i.getStringExtra("handle"))) {
                found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** What the stream answer puts in the request's bundle. */
    private static final String[] STREAM_KEYS = {"roomSession", "token", "address", "aport", "deviceId", "memberId"};

    /**
     * Waits for the request's bundle to hold the whole stream answer and pass the check, and
     * returns a copy of it. The launch thread puts the answer in key by key while this thread
     * reads, so a read can also meet the map in mid-change: that counts as not yet.
     */
    private static Bundle streamed(Predicate<Bundle> check) throws InterruptedException {
        Bundle[] found = new Bundle[1];
        await(() -> {
            try {
                Bundle b = new Bundle(RequestFactory.getRequest().getBundle());
                for (String key : STREAM_KEYS) {
                    if (!b.containsKey(key)) {
                        return false;
                    }
                }
                found[0] = check.test(b) ? b : null;
            } catch (RuntimeException changing) {
                return false;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static Bundle launched(String pkg) throws InterruptedException {
        return streamed(b -> pkg.equals(b.getString("pkgs")));
    }

    @Test
    public void startQueuesGetsItsTurnInTheDialogAndLaunchesWithTheStreamBundle() throws Exception {
        CloudApi.reset(1, 0);
        call(r -> CloudAppClient.requestDeviceDistribute(user("other", "phone-other"), r));
        Bundle start = user("u1", "phone-1");
        start.putString("pkgName", "com.game.queue");
        CloudAppClient.start(null, start);

        Intent queuing = awaitDialog("queuing");
        assertEquals(1, queuing.getIntExtra("index", -1));
        ActivityController<AcsQueueDialogActivity> dialog = Robolectric.buildActivity(AcsQueueDialogActivity.class, queuing).setup();
        assertEquals("1", ((TextView) dialog.get().findViewById(R.id.queue_index)).getText().toString());

        // the only device comes free: the next poll, 10 s later, offers it
        call(r -> CloudAppClient.requestDeviceRecycle(user("other", "phone-other"), r));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        dialog.newIntent(awaitDialog("onTurn"));
        TextView enter = dialog.get().findViewById(R.id.dialog_confirm);
        assertEquals(View.VISIBLE, enter.getVisibility());
        assertEquals(app.getString(R.string.queue_ready_tip), ((TextView) dialog.get().findViewById(R.id.dialog_content)).getText().toString());
        enter.performClick();

        Bundle b = launched("com.game.queue");
        assertEquals("start", b.getString("method"));
        assertEquals(CloudApi.BOX_HOST, b.getString("address"));
        assertEquals(CloudApi.APORT, b.getInt("aport"));
        assertEquals("box-1", CloudApi.deviceOf("phone-1"));
        await(() -> dialog.get().isFinishing());
        dialog.pause().stop().destroy();
    }

    @Test
    public void aNonOptimalTurnCanBeRefusedForAnotherWaitAndTheQueueLeft() throws Exception {
        CloudApi.reset(1, 1);
        call(r -> CloudAppClient.requestDeviceDistribute(user("other", "phone-other"), r));
        Bundle start = user("u2", "phone-2");
        start.putString("pkgName", "com.game.wait");
        CloudAppClient.start(null, start);
        ActivityController<AcsQueueDialogActivity> dialog = Robolectric.buildActivity(AcsQueueDialogActivity.class, awaitDialog("queuing")).setup();

        call(r -> CloudAppClient.requestDeviceRecycle(user("other", "phone-other"), r));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        dialog.newIntent(awaitDialog("onTurn"));
        assertEquals(app.getString(R.string.queue_ready_opt_tip), ((TextView) dialog.get().findViewById(R.id.dialog_content)).getText().toString());
        TextView waitAgain = dialog.get().findViewById(R.id.dialog_cancel);
        assertEquals(app.getString(R.string.waiting_again), waitAgain.getText().toString());
        waitAgain.performClick();
        // refused: the only device is not optimal, so the phone waits again
        await(() -> CloudApi.queueIndex("phone-2") == 1);

        dialog.get().findViewById(R.id.dialog_cancel).performClick();
        await(() -> CloudApi.queueIndex("phone-2") == -1);
        assertTrue(dialog.get().isFinishing());
        dialog.pause().stop().destroy();
    }

    @Test
    public void joinEntersTheRunningRoomWithAPlayerSessionOfItsOwn() throws Exception {
        Bundle owner = user("owner", "phone-owner");
        owner.putString("pkgName", "com.game.room");
        owner.putBoolean("useQueue", false);
        CloudAppClient.start(null, owner);
        Bundle started = launched("com.game.room");
        String room = started.getString("roomSession");
        String ownerSession = started.getString("token");

        Bundle visitor = user("visitor", "phone-visitor");
        visitor.putString("roomSession", room);
        CloudAppClient.join(null, visitor);
        Bundle joined = streamed(b -> "join".equals(b.getString("method")) && !ownerSession.equals(b.getString("token")));
        assertEquals(room, joined.getString("roomSession"));
        assertEquals(CloudApi.deviceOf("phone-owner"), joined.getString("deviceId"));
    }

    @Test
    public void aSharedPhoneOpensForTheVisitorAndIsListedAsSharedToHim() throws Exception {
        Bundle owner = user("owner", "phone-shared");
        call(r -> CloudAppClient.requestDeviceDistribute(owner, r));
        Bundle create = user("owner", "phone-shared");
        create.putString("shareUserId", "friend");
        String token = new JSONObject(call(r -> CloudAppClient.invokeCloudShareApi(CloudShareApiType.SHARE_API_TYPE_CREATE_SHARE, create, r)))
                .getJSONObject("data").getString("sharedToken");

        Bundle visitor = user("friend", "phone-friend");
        visitor.putString("sharedToken", token);
        visitor.putString("pkgName", "qcom.android");
        CloudAppClient.openSharedDevice(null, visitor);
        Bundle opened = streamed(b -> "share".equals(b.getString("method")));
        assertEquals(CloudApi.deviceOf("phone-shared"), opened.getString("deviceId"));

        JSONArray shared = new JSONObject(call(r -> CloudAppClient.invokeCloudShareApi(
                CloudShareApiType.SHARE_API_TYPE_BE_SHARED, user("friend", "phone-friend"), r))).getJSONArray("data");
        assertEquals(1, shared.length());
        assertEquals(token, shared.getJSONObject(0).getString("sharedToken"));
    }

    @Test
    public void aJoinOfAnUnknownRoomFailsToTheHostWithTheServersMessage() throws Exception {
        Bundle visitor = user("visitor", "phone-lost");
        visitor.putString("roomSession", "no-such-room");
        CloudAppClient.join(null, visitor);
        await(() -> failure != null);
        assertTrue(failure, failure.startsWith("5021102 ") && failure.contains("房间不存在"));
    }

    @Test
    public void aShareWithAnUnknownTokenFailsToTheHostWithTheServersMessage() throws Exception {
        Bundle visitor = user("friend", "phone-friend");
        visitor.putString("sharedToken", "no-such-share");
        CloudAppClient.openSharedDevice(null, visitor);
        await(() -> failure != null);
        assertTrue(failure, failure.startsWith("5021102 ") && failure.contains("分享已失效"));
    }

    @Test
    public void devicePoolDistributesListsAndRecyclesAUsersPhones() throws Exception {
        JSONObject given = new JSONObject(call(r -> CloudAppClient.requestDeviceDistribute(user("pool", "phone-pool"), r))).getJSONObject("data");
        JSONArray list = new JSONObject(call(r -> CloudAppClient.requestDeviceList(user("pool", "phone-pool"), r))).getJSONArray("data");
        assertEquals(1, list.length());
        assertEquals(given.getString("deviceId"), list.getJSONObject(0).getString("deviceId"));

        call(r -> CloudAppClient.requestDeviceRecycle(user("pool", "phone-pool"), r));
        assertEquals(0, new JSONObject(call(r -> CloudAppClient.requestDeviceList(user("pool", "phone-pool"), r))).getJSONArray("data").length());
    }

    @Test
    public void screenshotUrlIsPolledUntilTheCaptureIsDone() throws Exception {
        Bundle start = user("shot", "phone-shot");
        start.putString("pkgName", "com.game.shot");
        start.putBoolean("useQueue", false);
        CloudAppClient.start(null, start);
        launched("com.game.shot");

        call(r -> CloudAppClient.requestCaptureScreenshot(null, r));
        JSONObject data = new JSONObject(call(CloudAppClient::pollingGetCaptureScreenshotUrl)).getJSONObject("data");
        assertEquals(50, data.getInt("status"));
    }

    @Test
    public void theQueueDialogShowsAFailureClosesOnIKnowAndShowsTheQueueOnALaterUpdate() throws Exception {
        Bundle start = user("nopkg", "phone-nopkg");
        CloudAppClient.start(null, start);
        Intent failure = awaitDialog("failure");
        assertEquals(5021001, failure.getIntExtra("code", 0));
        ActivityController<AcsQueueDialogActivity> dialog = Robolectric.buildActivity(AcsQueueDialogActivity.class, failure).setup();
        TextView message = dialog.get().findViewById(R.id.err_msg);
        assertEquals(app.getString(R.string.empty_pkg_name), message.getText().toString());
        assertNotEquals(View.VISIBLE, dialog.get().findViewById(R.id.dialog_cancel).getVisibility());
        dialog.get().findViewById(R.id.dialog_confirm).performClick();
        assertTrue(dialog.get().isFinishing());
        dialog.pause().stop().destroy();

        // A queue update after a failure shows the queue again, with its cancel.
        dialog = Robolectric.buildActivity(AcsQueueDialogActivity.class, failure).setup();
        dialog.newIntent(new Intent(failure).putExtra("handle", "queuing").putExtra("index", 3));
        assertEquals(View.VISIBLE, dialog.get().findViewById(R.id.dialog_cancel).getVisibility());
        assertNotEquals(View.VISIBLE, dialog.get().findViewById(R.id.err_msg).getVisibility());
        dialog.pause().stop().destroy();
    }
}
