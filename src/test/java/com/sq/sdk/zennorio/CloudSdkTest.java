package com.sq.sdk.zennorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cylara.utils.AppInitializer;
import com.zallevan.client.api.CloudAppEnv;
import com.zallevan.client.request.RequestFactory;
import com.zallevan.client.utils.upload.UploadManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudSdkTest {

    static class InitListener implements ISdkInitListener {
        final List<String> results = new ArrayList<>();
        final List<String> messages = new ArrayList<>();

        @Override
        public void onInitResult(int code, String json) {
            results.add(code + " " + json);
        }

        @Override
        public boolean onMessage(int code, String json) {
            messages.add(code + " " + json);
            return true;
        }
    }

    @After
    public void fini() {
        assertTrue(CloudSdk.getInstance().fini());
    }

    @Test
    public void initAnswersItsListenerWithTheProjectId() throws Exception {
        stub.CloudApi.start();
        Application app = RuntimeEnvironment.getApplication();
        InitListener listener = new InitListener();
        assertTrue(CloudSdk.getInstance().init(app, new SdkConfig.Builder(CloudAppEnv.PRO)
                .setCloudType(CloudType.CLOUD_TYPE_APP).setSdkInitListener(listener).create()));
        assertEquals(1, listener.results.size());
        JSONObject json = new JSONObject(listener.results.get(0).substring(4));
        assertEquals("init", json.getString("action"));
        assertEquals("success", json.getString("result"));
        assertEquals("604", json.getString("projectId"));
    }

    /** Collects what a listener hears; await idles the main looper until a message came. */
    static class Heard implements ICloudSdkListener {
        final List<String> messages = new CopyOnWriteArrayList<>();

        @Override
        public boolean onMessage(int code, String json) {
            messages.add(code + " " + json);
            return true;
        }

        String await() throws InterruptedException {
            for (int i = 0; i < 600 && messages.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            return messages.isEmpty() ? null : messages.get(0);
        }
    }

    private static Bundle user(String phone) {
        Bundle bundle = new Bundle();
        bundle.putString("accessToken", "token-" + phone);
        bundle.putString("secretKey", "0123456789abcdef");
        bundle.putString("userId", "user-" + phone);
        bundle.putString("userPhoneId", phone);
        return bundle;
    }

    @Test
    public void devicesDistributedToAUserAreListed() throws Exception {
        stub.CloudApi.start();
        stub.CloudApi.reset(2, 0);
        CloudSdk.getInstance().init(RuntimeEnvironment.getApplication(), new SdkConfig.Builder(CloudAppEnv.PRO).create());
        Heard distributed = new Heard();
        CloudSdk.getInstance().requestDeviceDistribute(user("p1"), distributed);
        assertTrue(distributed.await(), distributed.await().startsWith("200 "));
        Heard listed = new Heard();
        CloudSdk.getInstance().requestDeviceList(user("p1"), listed);
        String answer = listed.await();
        assertTrue(answer, answer.startsWith("200 ") && answer.contains("p1"));
    }

    @Test
    public void aScreenshotNoticeIsAnsweredWithTheCallbackUrlAndAnUnknownPhoneWithAnError() throws Exception {
        stub.CloudApi.start();
        stub.CloudApi.reset(1, 0);
        CloudSdk.getInstance().init(RuntimeEnvironment.getApplication(), new SdkConfig.Builder(CloudAppEnv.PRO).create());
        Heard distributed = new Heard();
        CloudSdk.getInstance().requestDeviceDistribute(user("p2"), distributed);
        distributed.await();

        Bundle notice = user("p2");
        notice.putString("screenshot_callback_url", "http://site.example/shots/p2.png");
        Heard answered = new Heard();
        CloudSdk.getInstance().notifyScreenshot(notice, answered);
        JSONObject json = new JSONObject(answered.await().substring(4));
        assertEquals("onScreenshotUpdate", json.getString("action"));
        assertEquals("http://site.example/shots/p2.png", json.getJSONObject("data").getString("path"));
        assertEquals("p2", json.getJSONObject("data").getString("deviceId"));

        Bundle unknown = user("p3");
        unknown.putString("screenshot_callback_url", "http://site.example/shots/p3.png");
        Heard refused = new Heard();
        CloudSdk.getInstance().notifyScreenshot(unknown, refused);
        assertTrue(refused.await().startsWith("400 "));
    }

    @Test
    public void aLogUploadWithNoLogsAnswersAnError() throws Exception {
        CloudSdk.getInstance().init(RuntimeEnvironment.getApplication(), new SdkConfig.Builder(CloudAppEnv.PRO).create());
        Heard heard = new Heard();
        CloudSdk.getInstance().requestUploadSdkLogs(new Bundle(), heard);
        String answer = heard.await();
        assertTrue(answer, answer.startsWith("400 "));
    }

    @Test
    public void anAppUploadIsReportedToTheStartListener() throws Exception {
        stub.CloudApi.start();
        Application app = RuntimeEnvironment.getApplication();
        CloudSdk.getInstance().init(app, new SdkConfig.Builder(CloudAppEnv.PRO).create());
        // The client keeps the application of its first init; each test has its own.
        AppInitializer.init(app);
        Heard heard = new Heard();
        CloudSdk.getInstance().start(app, new StartConfig.Builder("t", "k", "com.game")
                .setUserPhoneId("phone-1").setListener(heard).create());
        Bundle session = user("phone-1");
        session.putString("address", stub.CloudApi.BOX_HOST);
        session.putInt("aport", stub.UploadServer.APORT);
        RequestFactory.getRequest().putBundle(session);
        UploadManager.connectSocket(session);

        File apk = new File(app.getCacheDir(), "game.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[1024]);
        }
        Map<String, String> apps = new HashMap<>();
        apps.put("com.demo.game", apk.getPath());
        Field channels = UploadManager.class.getDeclaredField("fileUploaders");
        channels.setAccessible(true);
        for (int i = 0; i < 600 && !((Map<?, ?>) channels.get(null)).containsKey("phone-1"); i++) {
            Thread.sleep(50);
        }
        CloudSdk.getInstance().requestUploadApps("INSTALL", apps);

        String done = null;
        for (int i = 0; i < 600 && done == null; i++) {
            for (String m : heard.messages) {
                if (m.startsWith("200 ") && !m.contains("\"progress\"")) done = m;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        JSONObject json = new JSONObject(done.substring(4));
        assertEquals("onAppUploading", json.getString("action"));
        assertEquals("com.demo.game", json.getString("pkgName"));
        assertTrue(stub.UploadServer.INSTALLED.contains("com.demo.game"));
    }
}
