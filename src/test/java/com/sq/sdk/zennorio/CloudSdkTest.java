package com.sq.sdk.zennorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zallevan.client.api.CloudAppEnv;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
        assertTrue(CloudSdk.getInstance().fini());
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
        CloudSdk.getInstance().fini();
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
        CloudSdk.getInstance().fini();
    }
}
