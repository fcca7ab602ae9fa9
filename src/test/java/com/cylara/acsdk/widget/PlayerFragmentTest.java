/*
 * Runs PlayerFragment and SettingsFragment inside a bare Robolectric activity over the started
 * engine and checks them through their views, the fragment's handler and the engine's log. Every
 * BSLog message goes into the static engine list, which setUp clears once the fragments are
 * attached, so each test sees only the messages its own actions cause. Work posted to the main
 * looper, such as handler messages, dialogs and panel changes, is run by idling the looper before
 * checking.
 */
package com.cylara.acsdk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.cylara.acsdk.adapter.JniNative;
import com.cylara.acsdk.adapter.PlayerConfig;
import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.utils.AppInitializer;
import com.cylara.utils.BSLog;
import com.cylara.utils.DaemonService;
import com.cylara.utils.ILog;
import com.sq.sdk.zennorio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlayerFragmentTest {
    /**
     * Static so the static nested EngineLog can reach it; CopyOnWriteArrayList lets engine threads
     * append while a test compares the list.
     */
    static final List<String> engine = new CopyOnWriteArrayList<>();

    /**
     * All four levels go to the same list with the tag dropped, so assertions compare bare message
     * text.
     */
    static class EngineLog implements ILog {
        @Override public void debug(String tag, String message) { engine.add(message); }
        @Override public void info(String tag, String message) { engine.add(message); }
        @Override public void warn(String tag, String message) { engine.add(message); }
        @Override public void error(String tag, String message) { engine.add(message); }
    }

    private Activity activity;
    private PlayerFragment fragment;
    private View root;

    /** An activity over the engine as the app starts it. */
    static Activity startEngine() {
        // Shared with PlayerCallbackTest; the native engine is set up before the activity is built
        // and taken through setup.
        Application app = RuntimeEnvironment.getApplication();
        AppInitializer.init(app);
        JniNative.loadLibraries(app, null);
        JniNative.initClasses();
        PlayerFeature.selectFeature(0);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Before
    public void setUp() {
        activity = startEngine();
        // The log sink is installed after the engine starts, so start-up messages are not
        // collected.
        BSLog.setup(new EngineLog());
        BSLog.setLevel(Log.INFO);
        FrameLayout content = new FrameLayout(activity);
        FrameLayout settings = new FrameLayout(activity);
        settings.setId(R.id.fragment_settings);
        FrameLayout player = new FrameLayout(activity);
        player.setId(View.generateViewId());
        // The player container gets 1080x1800, the size the layout test passes to onLayoutChange.
        content.addView(player, 1080, 1800);
        content.addView(settings);
        activity.setContentView(content);
        fragment = new PlayerFragment();
        // Both fragments are added in one transaction and committed at once; SettingsFragment goes
        // into the container given the fragment_settings id above.
        activity.getFragmentManager().beginTransaction()
                .add(R.id.fragment_settings, new SettingsFragment())
                .add(player.getId(), fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        root = fragment.getView();
        // Clears what setup logged so each test compares only its own messages.
        engine.clear();
    }

    @Test
    public void buttonsSendKeysAndRebootAsksFirst() {
        root.findViewById(R.id.btnHome).performClick();
        root.findViewById(R.id.btnBack).performClick();
        // Each button sends a down (action 0) then an up (action 1) key event; code 3 is Android's
        // KEYCODE_HOME and 4 is KEYCODE_BACK.
        assertEquals(List.of("key action 0, code 3, meta 0", "key action 1, code 3, meta 0",
                "key action 0, code 4, meta 0", "key action 1, code 4, meta 0"), engine);

        // Reboot shows a confirmation dialog first, identified by its message.
        root.findViewById(R.id.btnReboot).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.reboot_or_not), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void theSurfaceViewShowsTheStreamFittedToTheContainer() {
        View surface = root.findViewById(R.id.surfaceView);
        assertEquals(View.VISIBLE, surface.getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.textureView).getVisibility());
        // the engine's profile is 1080x1920: in 1080x1800 the height binds, 1800 / (1920 / 1080) = 1012.5
        fragment.onLayoutChange(root, 0, 0, 1080, 1800, 0, 0, 0, 0);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) surface.getLayoutParams();
        assertEquals(1012, params.width);
        assertEquals(1800, params.height);
    }

    @Test
    public void profileMessageShowsTheVideoProfile() {
        // The message object is a JSON string; only player.profile.video is shown, unchanged, in
        // tvProfile.
        String profile = "{\"player\":{\"profile\":{\"video\":\"31,720,1280,30,3,2000000\"}}}";
        // Sent through the fragment's handler so it is handled on the main looper when the test
        // idles it.
        fragment.handler.sendMessage(Message.obtain(null, 1208, profile));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("31,720,1280,30,3,2000000", ((TextView) root.findViewById(R.id.tvProfile)).getText().toString());
    }

    @Test
    public void firstFrameStartsTheKeepAliveService() {
        fragment.handler.sendEmptyMessage(1202);
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow application records started services, so the next one must be DaemonService.
        assertEquals(DaemonService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void debugPanelAndSettingsPanelOpen() {
        View panel = root.findViewById(R.id.layout_debug_panel);
        // isShown is false until triggerDebugPanel makes the panel visible.
        assertFalse(panel.isShown());
        fragment.triggerDebugPanel();
        assertTrue(panel.isShown());
        // The long click is consumed and, once the looper runs, shows the settings fragment.
        assertTrue(root.findViewById(R.id.tvDetail).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment settings = fragment.settingsFragment;
        assertFalse(settings.isHidden());

        // the audio switch clears play-track bit 1 and keeps the video bit
        ((Switch) settings.getView().findViewById(R.id.swAudio)).setChecked(false);
        // With both bits set the tracks are 3; clearing bit value 1 gives 3 & ~1 = 2, and setting
        // it again gives 2 | 1 = 3.
        assertEquals(2, PlayerConfig.getPlayTracks());
        ((Switch) settings.getView().findViewById(R.id.swAudio)).setChecked(true);
        assertEquals(3, PlayerConfig.getPlayTracks());
    }

    /** Only the admin slot may toggle the transfer of the admin role. */
    @Test
    public void transferAdminTogglesForTheAdmin() {
        SettingsFragment settings = fragment.settingsFragment;
        // Each call flips the flag, shows it in a toast and logs the new value to the engine as 1
        // or 0.
        settings.toggleTransferAdmin(activity);
        assertEquals("mTransferAdmin=true", ShadowToast.getTextOfLatestToast());
        settings.toggleTransferAdmin(activity);
        assertEquals("mTransferAdmin=false", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("room transfer admin 1", "room transfer admin 0"), engine);
    }
}
