/*
 * Feeds native status codes straight into PlayerDaemon.onStatus and records what comes out on two
 * sides. The PlayerListener writes each call as a string into events, and a UI Handler on the main
 * looper copies its messages into ui. Each daemon gets the same UI handler and listener before any
 * status arrives. The tests then poll with await until the daemon's state name or the lists show
 * the work has finished. Error codes, session-end reasons, chat decoding and player-profile saving
 * are covered.
 */
package zennorio.sdk.core.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.widget.PermissionCallback;
import com.sq.sdk.zennorio.R;
import com.zallevan.client.api.CloudAppClient;

import ixdevia.ixdevia.control.SdkHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Native statuses through PlayerDaemon's player thread to its listener and UI messages. */
@RunWith(RobolectricTestRunner.class)
public class PlayerDaemonTest {

    private Application app;
    /**
     * Both lists may be written off the test thread while the test reads them, which is why they
     * are copy-on-write.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Message> ui = new CopyOnWriteArrayList<>();

    private final PlayerListener listener = new PlayerListener() {
        @Override
        public void onInitialized() {
            events.add("initialized");
        }

        @Override
        public void onFirstFrame() {
            events.add("firstFrame");
        }

        @Override
        public void onTerminated() {
            events.add("terminated");
        }

        @Override
        public void onError(int code, String msg) {
            events.add("error " + code + " " + msg);
        }

        @Override
        public void onDisplayChanged(int orientation) {
            events.add("display " + orientation);
        }

        @Override
        public void onStreamSample(int feature, StreamSample sample) {
        }

        @Override
        public void onRendering(boolean rendering) {
        }

        @Override
        public void requestPermissions(PermissionCallback callback, String... permissions) {
        }

        @Override
        public void onChatMessage(ChatMessage message) {
            events.add("chat " + message.id + " " + message.uid + " " + message.text);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // CloudAppClient.init needs a callback; this dynamic proxy answers every call with null,
        // so the tests ignore what the client reports.
        CloudAppClient.Callback callback = (CloudAppClient.Callback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{CloudAppClient.Callback.class}, (p, m, a) -> null);
        CloudAppClient.init(app, callback);
    }

    /**
     * The main looper is idled on each 10 ms round so the UI handler receives posted messages;
     * after 20 s without success the test fails.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private PlayerDaemon daemon() {
        PlayerDaemon d = new PlayerDaemon();
        // Message.obtain(msg) keeps a copy, because the message the handler receives is recycled
        // by the looper after dispatch.
        d.setUiHandler(new Handler(Looper.getMainLooper(), msg -> ui.add(Message.obtain(msg))));
        d.setup(listener, null);
        return d;
    }

    private static AcsPlayer.AcsArgs status(int code, int value, String msg) {
        AcsPlayer.AcsArgs args = new AcsPlayer.AcsArgs();
        args.code = code;
        args.value = value;
        args.msg = msg;
        return args;
    }

    @Test
    public void theFirstErrorStatusReachesListenerAndUiWithItsTextAndEndsTheSession() throws Exception {
        PlayerDaemon d = daemon();

        // Status 1016 comes first, then status 2; events holds exactly one entry afterwards, so
        // status 2 adds no listener call, and the daemon ends in RELEASE.
        d.onStatus(0, 2, status(1016, 0, null));
        d.onStatus(0, 2, status(2, 0, null));
        await(() -> d.getStateName().equals("RELEASE"));

        String text = app.getString(R.string.invalid_license);
        assertEquals(List.of("error 1016 " + text), events);
        // The UI message carries what 1201, the status code in arg1, and the same text the
        // listener got in obj.
        assertEquals(1201, ui.get(0).what);
        assertEquals(1016, ui.get(0).arg1);
        assertEquals(text, ui.get(0).obj);
    }

    @Test
    public void sessionEndReasonsUseTheServerTextOrTheirOwn() throws Exception {
        PlayerDaemon kicked = daemon();
        // Status 6 carries its reason in value. 1013 with an empty message gets the kicked_out
        // string, 1014 keeps the server's text, and the unlisted 42 gets unknown_error.
        kicked.onStatus(0, 2, status(6, 1013, ""));
        PlayerDaemon busy = daemon();
        busy.onStatus(0, 2, status(6, 1014, "come back later"));
        PlayerDaemon other = daemon();
        other.onStatus(0, 2, status(6, 42, null));
        // The three daemons share one events list, so the wait checks its size as well as each
        // daemon's state.
        await(() -> events.size() == 3 && kicked.getStateName().equals("RELEASE")
                && busy.getStateName().equals("RELEASE") && other.getStateName().equals("RELEASE"));

        assertEquals(true, events.contains("error 1013 " + app.getString(R.string.kicked_out)));
        assertEquals(true, events.contains("error 1014 come back later"));
        assertEquals(true, events.contains("error 42 " + app.getString(R.string.unknown_error)));
    }

    @Test
    public void chatIsDecodedAndAPlayerProfileIsSavedAndShown() throws Exception {
        PlayerDaemon d = daemon();
        // The chat text arrives Base64-encoded from UTF-8 bytes with no line breaks, and the
        // listener must receive it decoded.
        String text = Base64.encodeToString("你好".getBytes("UTF-8"), Base64.NO_WRAP);

        d.onStatus(0, 2, status(2102, 0, "{\"data\":{\"id\":3,\"uid\":\"u7\",\"text\":\"" + text + "\"}}"));
        // Two 2001 statuses are sent, but ui ends with one message, what 1208. Only the one
        // holding a "player" object is the one stored under playerProfile.
        d.onStatus(0, 2, status(2001, 0, "{\"rtt\":20}"));
        d.onStatus(0, 2, status(2001, 0, "{\"player\":{\"fps\":30}}"));
        await(() -> !events.isEmpty() && !ui.isEmpty());

        assertEquals(List.of("chat 3 u7 你好"), events);
        assertEquals(1, ui.size());
        assertEquals(1208, ui.get(0).what);
        assertEquals("{\"player\":{\"fps\":30}}", SdkHelper.getPreferences().getString("playerProfile", null));
    }
}
