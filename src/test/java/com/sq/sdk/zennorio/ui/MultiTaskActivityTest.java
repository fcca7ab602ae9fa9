package com.sq.sdk.zennorio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.sq.sdk.zennorio.CloudSdk;
import com.sq.sdk.zennorio.R;
import com.sq.sdk.zennorio.SdkConfig;
import com.sq.sdk.zennorio.StartConfig;
import com.sq.sdk.zennorio.base.MultiTaskCollector;
import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.CloudAppEnv;
import com.zallevan.client.request.RequestFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The recents task of one cloud phone. */
@RunWith(RobolectricTestRunner.class)
public class MultiTaskActivityTest {

    @Test
    public void aSplitWindowStartOpensATaskForEachPhoneThatPlaysIt() throws Exception {
        stub.CloudApi.start();
        stub.CloudApi.reset(2, 0);
        Application app = RuntimeEnvironment.getApplication();
        CloudSdk.getInstance().init(app, new SdkConfig.Builder(CloudAppEnv.PRO).create());
        // the host starts its sessions from its own screen
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        List<String> messages = new CopyOnWriteArrayList<>();
        List<ActivityController<MultiTaskActivity>> tasks = new ArrayList<>();
        for (String phone : new String[]{"phone-a", "phone-b"}) {
            assertTrue(CloudSdk.getInstance().start(host.get(), new StartConfig.Builder("token-" + phone, "secret-" + phone, "com.game.m")
                    .setUserPhoneId(phone).setSpiltMultiTaskWindow(true).setListener((code, json) -> messages.add(json)).create()));
            Intent started = shadowOf(host.get()).getNextStartedActivity();
            assertEquals(MultiTaskActivity.class.getName(), started.getComponent().getClassName());
            tasks.add(Robolectric.buildActivity(MultiTaskActivity.class, started).setup());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(MultiTaskCollector.getInstance().getTask("phone-a"));
        assertNotNull(MultiTaskCollector.getInstance().getTask("phone-b"));

        Intent player = shadowOf(tasks.get(1).get()).getNextStartedActivity();
        assertEquals("phone-b", player.getStringExtra("userPhoneId"));
        ActivityController<CloudPlayerActivity> screen = Robolectric.buildActivity(CloudPlayerActivity.class, player).setup();
        CloudPlayerActivityTest.await(() -> CloudPlayerActivityTest.got(messages, "\"onLaunchSuccess\""));
        assertEquals(stub.CloudApi.deviceOf("phone-b"), RequestFactory.getRequest().getBundle().getString("deviceId"));
        CloudAppClient.stop();
        screen.pause().stop().destroy();
        tasks.forEach(t -> t.pause().stop().destroy());
        host.pause().stop().destroy();
    }

    @Test
    public void theTaskOfAPhoneRelaunchesThePlayerAndShowsItsLastScreenshot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudSdk.getInstance().init(app, new SdkConfig.Builder(CloudAppEnv.PRO).create());
        CloudSdk.getInstance().start(app, new StartConfig.Builder("token-m", "secret-m", "com.game.m")
                .setUserPhoneId("phone-m").create());
        shadowOf(app).getNextStartedActivity();
        File shot = new File(app.getCacheDir(), "phone-m.png");
        Intent intent = new Intent(app, MultiTaskActivity.class)
                .putExtra("userPhoneId", "phone-m").putExtra("taskName", "My phone")
                .putExtra("screenshotPath", shot.getPath()).putExtra("method", "start")
                .putExtra("pkgName", "com.game.m");

        ActivityController<MultiTaskActivity> task = Robolectric.buildActivity(MultiTaskActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent player = shadowOf(task.get()).getNextStartedActivity();
        assertEquals(CloudPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("start", player.getStringExtra("method"));
        assertEquals("com.game.m", player.getStringExtra("pkgName"));
        assertEquals(String.valueOf(task.get().getTaskId()), MultiTaskCollector.getInstance().getTask("phone-m"));

        // the player leaves a screenshot behind when it pauses
        ImageView image = task.get().findViewById(R.id.sq_multitask_cloud_phone_screen_shot);
        Field uri = ImageView.class.getDeclaredField("mUri");
        uri.setAccessible(true);
        assertNull(uri.get(image));
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ActivityController<CloudPlayerActivity> paused =
                Robolectric.buildActivity(CloudPlayerActivity.class, player).create().start().resume().pause();
        assertEquals(Uri.fromFile(shot), uri.get(image));

        task.pause().stop().restart();
        assertEquals(CloudPlayerActivity.class.getName(),
                shadowOf(task.get()).getNextStartedActivity().getComponent().getClassName());
        paused.stop().destroy();
        task.destroy();
        assertNull(MultiTaskCollector.getInstance().getTask("phone-m"));
    }
}
