package com.sq.sdk.zennorio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.sq.sdk.zennorio.ui.CloudPlayerActivityTest.await;
import static com.sq.sdk.zennorio.ui.CloudPlayerActivityTest.got;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sq.sdk.zennorio.CloudSdk;
import com.sq.sdk.zennorio.R;
import com.sq.sdk.zennorio.SdkConfig;
import com.sq.sdk.zennorio.StartConfig;
import com.sq.sdk.zennorio.live.LiveImMsgListAdapter;
import com.sq.sdk.zennorio.live.LiveImUserAvatarListAdapter;
import com.sq.sdk.zennorio.live.bean.MemberBean;
import com.sq.sdk.zennorio.live.event.ImMessageReceivedEvent;
import com.sq.sdk.zennorio.ui.ctrl.TphdControlBar;
import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.CloudAppEnv;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.CloudApi;

/** The live play-together screen, joined through the owner's share link. */
@RunWith(RobolectricTestRunner.class)
public class CloudJoinLivePlayActivityTest {

    private Application app;
    private final List<String> ownerMessages = new CopyOnWriteArrayList<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private ActivityController<CloudPlayerActivity> owner;
    private ActivityController<CloudJoinLivePlayActivity> controller;
    private CloudJoinLivePlayActivity live;

    @Before
    public void setUp() throws Exception {
        CloudApi.start();
        CloudApi.reset(2, 0);
        app = RuntimeEnvironment.getApplication();
        CloudSdk.getInstance().init(app, new SdkConfig.Builder(CloudAppEnv.PRO).create());
    }

    @After
    public void tearDown() throws InterruptedException {
        CloudAppClient.stop();
        for (ActivityController<?> c : new ActivityController<?>[]{controller, owner}) {
            if (c != null) {
                c.pause().stop().destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        CloudPlayerActivityTest.released();
    }

    /** The owner streams in the player screen; the visitor joins through the owner's link. */
    private void join() throws Exception {
        StartConfig ownerConfig = new StartConfig.Builder("token-owner", "secret-owner", "com.game.live")
                .setUserId("owner").setUserPhoneId("phone-owner")
                .setListener((code, json) -> ownerMessages.add(json)).create();
        CloudSdk.getInstance().start(app, ownerConfig);
        owner = Robolectric.buildActivity(CloudPlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        await(() -> got(ownerMessages, "\"onLaunchSuccess\""));
        String link = TphdControlBar.createTphdShareData(app);
        assertTrue(link, link.startsWith("https://pro.zennorio.example/fastcloud_h5/game.html?sqcloudsample://open/params?s="
                + CloudAppClient.share() + "&p=com.game.live&k=&t=token-owner&d=phone-owner&o=owner"));
        String room = CloudAppClient.share();
        // the visitor's app is another one: this one's player leaves the owner's session alone
        CloudAppClient.stop();
        owner.pause().stop().destroy();
        owner = null;

        StartConfig visitor = new StartConfig.Builder("token-v1", "secret-v1").setJoinLivePlayerUI(true)
                .setUserId("v1").setUserPhoneId("phone-v1")
                .setListener((code, json) -> messages.add(json)).create();
        CloudSdk.getInstance().joinZennoRio(app, link, visitor);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CloudJoinLivePlayActivity.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(CloudJoinLivePlayActivity.class, started).setup();
        live = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> got(messages, "\"onLaunchSuccess\""));
        assertTrue(got(messages, "roomSession=" + room));
    }

    private LiveImMsgListAdapter chat() {
        return (LiveImMsgListAdapter) ((RecyclerView) live.findViewById(R.id.sq_live_im_message_list)).getAdapter();
    }

    private List<MemberBean> seats() {
        return ((LiveImUserAvatarListAdapter) ((RecyclerView) live.findViewById(R.id.sq_live_im_consumer_avatar_list))
                .getAdapter()).getListData();
    }

    @Test
    @Config(qualifiers = "h1000dp") // room for the chat's rows beside the room's seats
    public void theVisitorJoinsTheRoomAndChatsInIt() throws Exception {
        join();
        EditText input = live.findViewById(R.id.sq_live_im_input_text);
        input.setText("hello all");
        // the box offers to clear what is typed
        assertNotNull(input.getCompoundDrawables()[2]);
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        EventBus.getDefault().post(new ImMessageReceivedEvent("owner", "welcome"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", input.getText().toString());
        assertNull(input.getCompoundDrawables()[2]);
        List<com.sq.sdk.zennorio.live.bean.LiveImMsgBean> lines = chat().getListData();
        assertEquals(3, lines.size());
        assertEquals("v1", lines.get(1).getSenderUid());
        assertEquals("hello all", lines.get(1).getMessage());
        assertEquals("welcome", lines.get(2).getMessage());
        RecyclerView list = live.findViewById(R.id.sq_live_im_message_list);
        TextView row = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.sq_im_message);
        assertEquals("hello all", row.getText().toString());
        // both lists show the one chat
        assertTrue(((RecyclerView) live.findViewById(R.id.sq_live_im_message_list_fullscreen)).getAdapter() == chat());
    }

    @Test
    public void theRoomReachesTheVisitorWhoseTapAsksTheOwnerForControl() throws Exception {
        join();
        TphdControlBar bar = live.findViewById(R.id.cloud_player_tphd_ctrl_bar);
        await(() -> bar.findViewWithTag("v1") != null && bar.findViewWithTag("owner") != null);
        assertFalse(bar.isMasterUser());
        bar.findViewWithTag("v1").performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("是否需要向主播端申请控制权限？", ((TextView) ask.findViewById(R.id.dialog_content)).getText().toString());
        ask.findViewById(R.id.dialog_confirm).performClick();
        await(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("acquireCtrl control result true")));
    }

    @Test
    public void theRoomsMembersFillTheSeatsAndTheAnchorTheHeader() throws Exception {
        join();
        live.onRoomInfoUpdate("{\"action\":\"roomUpdateInfo\",\"members\":["
                + "{\"uid\":\"v1\",\"id\":2,\"token\":\"t2\",\"admin\":false,\"permissions\":{\"control\":0}},"
                + "{\"uid\":\"anchorman99\",\"id\":1,\"token\":\"t1\",\"admin\":true,\"permissions\":{\"control\":1}}]}");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("anchor***", ((TextView) live.findViewById(R.id.sq_live_im_master_nick)).getText().toString());
        List<MemberBean> seats = seats();
        assertEquals(6, seats.size());
        assertEquals("v1", seats.get(0).getUserID());
        assertTrue(seats.get(1).isEmpty());
        assertEquals("麦位6", seats.get(5).getNickname());
    }
}
