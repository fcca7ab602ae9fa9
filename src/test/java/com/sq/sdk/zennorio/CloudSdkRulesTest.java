package com.sq.sdk.zennorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.sq.sdk.zennorio.ui.CloudJoinLivePlayActivity;
import com.sq.sdk.zennorio.ui.CloudPlayerActivity;
import com.zallevan.client.api.CloudAppEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudSdkRulesTest {
    private static final String LINK = "https://share.example/game.html?s=room1&p=com.game&k=key1&t=tok1&d=phone9&o=owner1";

    private Application app;

    @Before
    public void init() throws Exception {
        stub.CloudApi.start();
        app = RuntimeEnvironment.getApplication();
        CloudSdk.getInstance().init(app, new SdkConfig.Builder(CloudAppEnv.PRO).create());
    }

    @After
    public void fini() {
        CloudSdk.getInstance().fini();
    }

    @Test
    public void joinLinkIsCheckedAndItsFieldsReachTheJoinScreens() {
        ICloudSdkApi sdk = CloudSdk.getInstance();
        assertTrue(sdk.verifyJoinLinkParams("https://x.example/open/params?s=1&k=2&t=3"));
        assertFalse(sdk.verifyJoinLinkParams(LINK));
        assertFalse(sdk.verifyJoinLinkParams(""));

        sdk.joinZennoRio(app, LINK, new StartConfig.Builder(null, null).setUserPhoneId("phone9").create());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CloudPlayerActivity.class.getName(), intent.getComponent().getClassName());
        Bundle extras = intent.getExtras();
        assertEquals("join", extras.getString("method"));
        assertEquals("room1", extras.getString("roomSession"));
        assertEquals("com.game", extras.getString("pkgs"));
        assertEquals("com.game", extras.getString("pkgName"));
        assertEquals("key1", extras.getString("secretKey"));
        assertEquals("tok1", extras.getString("accessToken"));
        assertEquals("owner1", extras.getString("owner"));

        // The config's token and key win only when both are set; the live UI joins in orientation 1.
        sdk.joinZennoRio(app, LINK, new StartConfig.Builder("tok2", "key2").setJoinLivePlayerUI(true).create());
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CloudJoinLivePlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("tok2", intent.getStringExtra("accessToken"));
        assertEquals(1, intent.getIntExtra("orientation", 0));

        // A token whose padding looks like another field's prefix is read whole and leaves that
        // field alone.
        sdk.joinZennoRio(app, "https://share.example/game.html?s=room1&o=owner1&k=key1&t=tok1o=", new StartConfig.Builder(null, null).create());
        extras = shadowOf(app).getNextStartedActivity().getExtras();
        assertEquals("tok1o=", extras.getString("accessToken"));
        assertEquals("owner1", extras.getString("owner"));

        // Another URL form gives no fields.
        sdk.joinZennoRio(app, "https://x.example/open/params?s=1&k=2&t=3", new StartConfig.Builder(null, null).create());
        assertNull(shadowOf(app).getNextStartedActivity().getStringExtra("roomSession"));
    }

    @Test
    public void startUsesTheSavedResolutionOfThePhoneElseAuto() {
        SpConst.putSetResolutionState(app, "phone1", 3);
        assertTrue(CloudSdk.getInstance().start(app, new StartConfig.Builder("t", "k", "com.game").setUserPhoneId("phone1").create()));
        assertEquals(3, com.zallevan.client.utils.Utils.getAspect());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("start", intent.getStringExtra("method"));
        assertEquals("com.game", intent.getStringExtra("pkgName"));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);

        assertTrue(CloudSdk.getInstance().start(app, new StartConfig.Builder("t", "k", "com.game").setUserPhoneId("phone2").create()));
        assertFalse(com.zallevan.client.utils.Utils.getAspect() == 3);
    }
}
