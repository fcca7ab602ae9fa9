package acs.client.sdk.rtsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.adapter.JniNative;
import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.utils.AppInitializer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stub.ControlChannel;
import stub.UploadServer;

/**
 * The RTSA player as the program runs it (PlayerFeature 1, PlayerBridge, StreamConsumer) against
 * the stand-in's control channel and the RTSA engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamConsumerTest {

    /** What the player above the bridge gets: statuses, played tracks, remote samples. */
    static final class Player implements AcsPlayer.PlayCallback, AcsPlayer.RecordCallback {
        final List<AcsPlayer.AcsArgs> statuses = new CopyOnWriteArrayList<>();
        private final Set<Integer> taken = new HashSet<>();
        final Map<Integer, MediaInfo> tracks = new ConcurrentHashMap<>();
        final BlockingQueue<StreamSample> video = new LinkedBlockingQueue<>(500);
        final BlockingQueue<Object> audio = new LinkedBlockingQueue<>(500);

        @Override
        public void onMediaInit(int slotId, MediaInfo info) {
            tracks.put(slotId, info);
        }

        @Override
        public void onStream(int slotId, StreamSample data) {
            if (slotId == 2) {
                video.offer(data);
            } else {
                audio.offer(data);
            }
        }

        @Override
        public void onFrame(int slotId, FrameSample data) {
            audio.offer(data);
        }

        @Override
        public void onMediaDeinit(int slotId) {
            tracks.remove(slotId);
        }

        @Override
        public void onStatus(int slotId, int slotKind, AcsPlayer.AcsArgs arg) {
            statuses.add(arg);
        }

        @Override
        public void onRecordInit(int slotId, JSONObject creator) {
        }

        @Override
        public void onRecordStart(int slotId) {
        }

        @Override
        public void onRecordDeinit(int slotId) {
        }

        /** The first status with this code not yet awaited. */
        AcsPlayer.AcsArgs await(int code) throws InterruptedException {
            long end = System.currentTimeMillis() + 30000;
            do {
                for (int i = 0; i < statuses.size(); i++) {
                    if (statuses.get(i).code == code && taken.add(i)) {
                        return statuses.get(i);
                    }
                }
                Thread.sleep(20);
            } while (System.currentTimeMillis() < end);
            fail("no status " + code + " in " + statuses);
            return null;
        }
    }

    private HandlerThread thread;
    private PlayerFeature bridge;
    private Player player;
    private String user;

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out: " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The stream bundle the cloud API hands out for an RTSA session (aport already + 2). */
    private static Bundle streamBundle(String user) {
        Bundle b = new Bundle();
        b.putString("address", "box.zennorio.example");
        b.putInt("aport", UploadServer.PORT);
        b.putString("userId", user);
        b.putString("token", "session-" + user);
        b.putString("rtsaAppId", "app1");
        b.putString("rtsaRoomId", "room-" + user);
        b.putString("rtsaUserId", "rtsa-" + user);
        b.putString("rtsaToken", "rtsa-token");
        b.putLong("ctime", 1700000000L);
        return b;
    }

    @Before
    public void setUp() throws Exception {
        AppInitializer.init(RuntimeEnvironment.getApplication());
        ControlChannel.start();
        System.loadLibrary("rtsaControl");
        JniNative.initClasses();
        PlayerFeature.selectFeature(1);
        bridge = PlayerFeature.getInstance();
        player = new Player();
        bridge.setPlayCallback(player);
        bridge.setRecordCallback(player);
        thread = new HandlerThread("player");
        thread.start();
        user = "u" + System.nanoTime();
    }

    @After
    public void tearDown() {
        bridge.stop(17, null);
        bridge.quit();
        thread.quitSafely();
        ControlChannel.clockOffsetMs = 0;
        PlayerFeature.selectFeature(0);
    }

    private ControlChannel.Session launch() throws Exception {
        assertTrue(bridge.launch(streamBundle(user), new Handler(thread.getLooper())));
        player.await(5);
        return ControlChannel.SESSIONS.get(user);
    }

    @Test
    public void sessionStreamsPausesAndStops() throws Exception {
        ControlChannel.Session phone = launch();
        assertNotNull(phone.last("auth"));
        assertNotNull(phone.last("startStreaming"));
        // both formats answered, both tracks handed to the player
        assertEquals(61, player.tracks.get(1).codec);
        assertEquals(31, player.tracks.get(2).codec);
        // the RTSA room's remote video starts with a key frame, which is the first frame
        player.await(15);
        StreamSample first = player.video.poll(30, TimeUnit.SECONDS);
        assertNotNull(first);
        assertTrue(first.isKeyFrame());
        assertNotNull(player.audio.poll(30, TimeUnit.SECONDS));

        bridge.pause(true);
        waitFor("paused", () -> phone.paused);
        bridge.pause(false);
        waitFor("resumed", () -> !phone.paused);

        bridge.stop(17, null);
        player.await(17);
        player.await(14);
        waitFor("stopStreaming", () -> phone.last("stopStreaming") != null);
        assertEquals(17, phone.last("stopStreaming").getJSONObject("data").getInt("code"));
    }

    /** Moves the clock on in 100 ms steps, each step once a new remote video sample has come. */
    private void playFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            player.video.clear();
            assertNotNull(player.video.poll(30, TimeUnit.SECONDS));
        }
    }

    private long statsLines() {
        return player.statuses.stream().filter(a -> a.code == 20).count();
    }

    @Test
    public void videoStatsSettleAgainAfterTheVideoTrackIsTurnedOffAndOn() throws Exception {
        launch();
        // 5 s of settle time, then a 2 s window gives the first stats line
        playFor(7500);
        player.await(20);
        bridge.setPlayTracks(1);
        bridge.setPlayTracks(3);
        long before = statsLines();
        playFor(4500);
        assertEquals(before, statsLines());
        playFor(3000);
        player.await(20);
    }

    @Test
    public void extendMessagesPassBothWays() throws Exception {
        ControlChannel.Session phone = launch();
        ControlChannel.send(user, "extend", new JSONObject().put("action", "changeProfile").put("n", 7));
        assertEquals(7, new JSONObject(player.await(11).msg).getInt("n"));
        bridge.sendJsonInfo(new JSONObject().put("action", "adjustKeepingTime").put("keeping_time", 60));
        waitFor("extend", () -> phone.last("extend") != null);
        assertEquals(60, phone.last("extend").getJSONObject("data").getInt("keeping_time"));
    }

    @Test
    public void clockIsSyncedToThePhone() throws Exception {
        ControlChannel.clockOffsetMs = 5000;
        ControlChannel.Session phone = launch();
        waitFor("3 sync samples", () -> phone.heartbeats >= 3);
        waitFor("sync", () -> ClockSync.count == 3);
        assertEquals(5000, ClockSync.getSyncedTime() - Clock.now(), 100);
        // the engine takes the synced time: a remote sample arrives at the phone's time
        player.video.clear();
        StreamSample sample = player.video.poll(30, TimeUnit.SECONDS);
        assertEquals(5000, sample.perf.ticks[4] - Clock.now(), 200);
    }

    @Test
    public void startupStatsGoToThePhoneOnTheFirstFrame() throws Exception {
        ControlChannel.Session phone = launch();
        bridge.notifyFirstFrame();
        player.await(32);
        waitFor("stats", () -> phone.last("extend") != null);
        JSONObject push = phone.last("extend").getJSONObject("data");
        assertEquals("_push", push.getString("action"));
        assertEquals(2001, push.getInt("code"));
        JSONObject stats = push.getJSONObject("consumer").getJSONObject("stats");
        assertTrue(stats.getLong("wsConnTime") >= 0);
        assertTrue(stats.getLong("firstFrameTime") > 0);
        // the phone's own start-up times came back in its type-20 packet
        String[] producer = stats.getString("producer").split(",");
        assertTrue(Long.parseLong(producer[0]) > 0);
        assertTrue(Long.parseLong(producer[1]) >= Long.parseLong(producer[0]));
    }

    @Test
    public void heartbeatsKeepTheSessionAliveUntilThePhoneFallsSilent() throws Exception {
        ControlChannel.Session phone = launch();
        for (int i = 0; i < 8; i++) {
            int before = phone.heartbeats;
            // the clock moves in small steps until the heartbeat comes, so the monitor's next post is never skipped
            waitFor("heartbeat", () -> {
                ShadowSystemClock.advanceBy(Duration.ofMillis(100));
                return phone.heartbeats > before;
            });
        }
        Thread.sleep(500);
        // some 12 s on: the phone's pongs kept the session up
        for (AcsPlayer.AcsArgs a : player.statuses) {
            assertFalse(a.code == -994);
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(11000));
        player.await(-994);
    }

    @Test
    public void fileFromThePhoneLandsInDownload() throws Exception {
        launch();
        byte[] content = new byte[150 * 1024];
        new Random(1).nextBytes(content);
        String name = "notes-" + user + ".bin";
        ControlChannel.sendFile(user, name, content, "from phone", 64 * 1024);
        String[] landed = player.await(25).msg.split(";");
        File file = new File(landed[0]);
        assertEquals(name, file.getName());
        assertEquals(Environment.DIRECTORY_DOWNLOADS, file.getParentFile().getName());
        assertEquals("from phone", landed[1]);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void fileToThePhoneGoesInChunks() throws Exception {
        launch();
        byte[] content = new byte[200 * 1024];
        new Random(2).nextBytes(content);
        File file = File.createTempFile("upload-", ".bin");
        Files.write(file.toPath(), content);
        assertEquals(content.length, bridge.submitFile(1, file.getPath(), "to phone", 0));
        waitFor("upload", () -> ControlChannel.FILES.containsKey(file.getName()));
        assertArrayEquals(content, Files.readAllBytes(ControlChannel.FILES.get(file.getName()).toPath()));
        assertEquals("to phone", ControlChannel.FILE_EXTRAS.get(file.getName()));
    }

    @Test
    public void inputFramesReachThePhone() throws Exception {
        ControlChannel.Session phone = launch();
        AcsInput.KeySample key = new AcsInput.KeySample();
        key.keyCode = 4;
        key.action = 1;
        bridge.handleKeyEvent(key);
        AcsInput.TouchSample touch = new AcsInput.TouchSample();
        touch.fingerCount = 2;
        touch.fingers[1].id = 1;
        touch.fingers[1].x = 100.5f;
        touch.fingers[1].y = 200f;
        bridge.handleTouchEvent(touch);
        AcsInput.SensorSample sensor = new AcsInput.SensorSample();
        sensor.sensorType = 1;
        sensor.fromValues(1, new float[]{0.5f, 9.8f, 0f});
        bridge.handleSensorEvent(sensor);
        waitFor("3 inputs", () -> phone.inputs.size() == 3);
        assertEquals("key", phone.inputs.get(0).getString("type"));
        assertEquals(4, phone.inputs.get(0).getInt("keyCode"));
        assertEquals(1, phone.inputs.get(0).getInt("action"));
        assertEquals(100.5, phone.inputs.get(1).getJSONArray("fingers").getJSONObject(1).getDouble("x"), 0.001);
        assertEquals(9.8, phone.inputs.get(2).getJSONArray("values").getDouble(1), 0.001);
    }

    @Test
    public void closeCodesBecomeStatuses() throws Exception {
        launch();
        // the same user opens a second session on the phone: the first one is closed (3003)
        Map<String, String> q = new HashMap<>();
        q.put("sdk_ver", "2");
        q.put("userId", user);
        q.put("token", "session-" + user);
        q.put("rtsaUserId", "rtsa-" + user);
        q.put("t", String.valueOf(System.currentTimeMillis()));
        StringBuilder url = new StringBuilder("wss://box.zennorio.example:" + UploadServer.PORT + "/setup?sign="
                + StreamSessionBase.buildSignature(q));
        for (Map.Entry<String, String> e : q.entrySet()) {
            url.append('&').append(e.getKey()).append('=').append(e.getValue());
        }
        WebSocketClient other = new WebSocketClient(new URI(url.toString())) {
            public void onOpen(ServerHandshake h) { }
            public void onMessage(String m) { }
            public void onClose(int code, String reason, boolean remote) { }
            public void onError(Exception e) { }
        };
        assertTrue(other.connectBlocking(30, TimeUnit.SECONDS));
        assertEquals(1011, player.await(6).value);
        other.close();

        // a session that never connects, then each close code as the channel reports it
        StreamConsumer c = new StreamConsumer();
        Player p = new Player();
        c.callback = p;
        c.recordCallback = p;
        HandlerThread t = new HandlerThread("other");
        t.start();
        try {
            AcsConfigEx.AcsCfgNetwork closed = AcsConfigEx.getNetwork();
            closed.audioExternalPort = UploadServer.PORT + 10;
            AcsConfigEx.nativeWriteNetwork(closed);
            c.start(streamBundle(user), new Handler(t.getLooper()));
            p.await(-999);
            int[][] cases = {{4000, -999, 0}, {1006, 2, 0}, {3002, 1001, 0}, {3009, 1006, 0}, {3012, 6, -998},
                    {3014, 6, 1014}};
            for (int[] k : cases) {
                c.onClose(k[0], "closed");
                assertEquals("close " + k[0], k[2], p.await(k[1]).value);
            }
        } finally {
            c.release();
            t.quitSafely();
        }
    }

    @Test
    public void profileGroupPicksTheRequestedLevel() throws Exception {
        ControlChannel.Session phone = launch();
        // the first 2 s window of video after the 5 s settling time: frame rate, bitrate, delay
        ShadowSystemClock.advanceBy(Duration.ofMillis(5100));
        player.video.clear();
        // the bridge counts each sample for its stats window before handing it on: the first may have been counted before the clock moved
        assertNotNull(player.video.poll(30, TimeUnit.SECONDS));
        assertNotNull(player.video.poll(30, TimeUnit.SECONDS));
        ShadowSystemClock.advanceBy(Duration.ofMillis(2100));
        assertTrue(player.await(20).msg.startsWith("fps:"));
        bridge.setProfileGroup(3);
        waitFor("top level", () -> phone.last("videoFormat").optJSONObject("data").optInt("bitrate") == 8000000);
        assertEquals(60, phone.last("videoFormat").getJSONObject("data").getInt("fps"));
        bridge.setProfileGroup(1);
        waitFor("level 1", () -> phone.last("videoFormat").optJSONObject("data").optInt("bitrate") == 800000);
        assertEquals(854, phone.last("videoFormat").getJSONObject("data").getInt("height"));
    }

    @Test
    public void downloadsStayInDownloadAndStartWithChunkZero() throws Exception {
        ControlChannel.Session phone = launch();
        // a name that leaves Download is refused
        ControlChannel.sendFile(user, "../escape-" + user, "x".getBytes(StandardCharsets.UTF_8), null, 1024);
        // chunks of a file that was never started are dropped
        phone.conn.send(chunk("orphan-" + user, 1, "lost"));
        phone.conn.send(chunk("orphan-" + user, 0xffff, ""));
        // a second start drops what came before it
        String name = "twice-" + user;
        phone.conn.send(chunk(name, 0, "old"));
        phone.conn.send(chunk(name, 0, "new"));
        phone.conn.send(chunk(name, 1, "er"));
        phone.conn.send(chunk(name, 0xffff, ""));
        File dir = new File(player.await(25).msg).getParentFile();
        assertEquals(Environment.DIRECTORY_DOWNLOADS, dir.getName());
        assertEquals("newer", new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(dir.getParentFile(), "escape-" + user).exists());
        assertFalse(new File(dir, "orphan-" + user).exists());
    }

    private static ByteBuffer chunk(String name, int seq, String data) {
        return ControlChannel.chunk(name, seq, data.getBytes(StandardCharsets.UTF_8));
    }
}
