/*
 * Publishes encoded audio and video samples to one or more RTMP servers from a message-handler
 * loop. process() saves codec config frames and waits until the required config and a video key
 * frame are present. It then turns each sample into a pooled packet on a per-track queue, and
 * sendNextPacket() drains both queues in timestamp order, writing every packet to all active
 * connections. Connections move between activeConns and pendingConns: retryPending() opens pending
 * ones, failed writes send them back, and repeated failures drop them. Per-URL ConnState records
 * are stamped through ACTION_CONFIG messages and checked each second by checkStalls().
 */
package com.cylara.acsdk.rtmp;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.FrameRateLimiter;
import com.cylara.acsdk.media.FrameStats;
import com.cylara.acsdk.media.HandlerMediaComponent;
import com.cylara.utils.Log2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RtmpPublisher extends HandlerMediaComponent {
    public static boolean verbose;
    private static boolean timingCheckEnabled = true;

    /**
     * Limits on frames counted as pending by the stats objects; process() drops a new sample of
     * that track once the count exceeds its limit.
     */
    private static final int MAX_AUDIO_FRAME_CNT = 1380;
    private static final int MAX_VIDEO_FRAME_CNT = 900;

    /**
     * Upper bound on how many ';'-separated URLs start() turns into connections; it also sizes the
     * two connection lists.
     */
    public static int maxConnections = 5;

    private static final int TYPE_AUDIO = 1;
    private static final int TYPE_VIDEO = 2;

    /**
     * Subtype values carried by StreamSample; any other subtype is handled as an ordinary non-key
     * frame.
     */
    private static final int SUBTYPE_KEY = 1;
    private static final int SUBTYPE_CSD = 3;

    /**
     * Message codes handled by handleMessage(); ACTION_CONFIG carries a stateTimes slot index in
     * arg1.
     */
    private static final int ACTION_CONNECT = 100;
    private static final int ACTION_RETRY = 101;
    private static final int ACTION_CLOSE = 102;
    private static final int ACTION_RESET = 103;
    private static final int SEND_NEXT = 105;
    private static final int ACTION_CONFIG = 106;
    private static final int CHECK_CONN = 107;

    private static final String EXTRA_REASON = "message";

    /**
     * Per-URL states kept in ConnState.state; the numbers are not in lifecycle order, so they are
     * only ever compared for equality.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_PUSHING = 5;
    private static final int STATE_CLOSING = 4;
    private static final int STATE_ERROR = 3;

    /**
     * Used only to let process() wait in awaitInit() until onFrameIn() marks the publisher
     * initialized.
     */
    private final Object stateLock = new Object();//监视对象
    /**
     * Connections written to by sendNextPacket(); a failed write moves one to pendingConns, and a
     * successful open in retryPending() moves it back.
     */
    private final List<RTMP> activeConns = new ArrayList<>(maxConnections);//连接列表
    private final List<RTMP> pendingConns = new ArrayList<>(maxConnections);//可以尝试连接列表

    static private class ConnState {
        int state = -1;
        /**
         * Slot 0 is when the URL entered STATE_INIT; slots 1 to 6 are stamped from ACTION_CONFIG
         * arg1: 1 video config, 2 video key frame, 3 video packet sent, 4 audio config, 5 audio
         * key frame, 6 audio packet sent.
         */
        long[] stateTimes = new long[7];
    }//用于存储每个连接的状态和时间戳

    /**
     * Keyed by URL, so connections with the same URL share one record; entries are created only by
     * a transition to STATE_INIT.
     */
    private final Map<String, ConnState> connStates = new HashMap<>();//记录每个连接的状态和时间戳

    /**
     * Reused by obtainPacket(); sendNextPacket() and resetSession() put packets back here after
     * use instead of freeing them.
     */
    private final Queue<RTMP.Packet> packetPool = new ConcurrentLinkedQueue<>();//包对象池
    private final Queue<RTMP.Packet> audioQueue = new ConcurrentLinkedQueue<>();//包队列
    private final Queue<RTMP.Packet> videoQueue = new ConcurrentLinkedQueue<>();//包队列

    /**
     * The latest codec config packets are kept so sendConfigFrames() can replay them to each
     * connection right after it opens.
     */
    private final RTMP.Packet audioConfigPacket = new RTMP.Packet();//当作成员变量
    private final RTMP.Packet videoConfigPacket = new RTMP.Packet();
    /**
     * Scratch packet with a native buffer of 2097152 bytes from onFrameIn(); sendToConn() copies
     * every outgoing packet into it before writing.
     */
    private final RTMP.Packet sendPacket = new RTMP.Packet();
    /**
     * Raw config bytes copied in saveConfigFrame() and passed to nativeSendMetadata for enabled
     * tracks.
     */
    private final ByteBuffer audioConfigBuffer = ByteBuffer.allocateDirect(16);
    private final ByteBuffer videoConfigBuffer = ByteBuffer.allocateDirect(64);
    /**
     * Bitmasks over TYPE_AUDIO and TYPE_VIDEO: sentTracks marks tracks that produced a key frame
     * since the last reset, receivedTracks marks tracks whose config frame arrived, and trackMask
     * marks the tracks to publish.
     */
    private int sentTracks;
    private int receivedTracks;
    private int trackMask;

    /**
     * timingGate drops audio that lags video; clock turns sample ticks into timestamps relative to
     * the first published sample.
     */
    private final TimingGate timingGate = new TimingGate();
    private final FrameRateLimiter mediaSync = new FrameRateLimiter();
    private final Clock clock = new Clock();

    /**
     * Replaced in onFrameIn() from the saved "channels" value: one channel keeps 0xae, any other
     * count uses 0xaf.
     */
    private byte audioHeaderByte = (byte) 0xae;//如果是双声道，编码头改为0xaf
    private boolean initialized = false;
    /**
     * Counts consecutive retryPending() rounds that leave pending connections; any successful open
     * resets it to 0.
     */
    private int retryCount = 0;

    private final FrameStats audioStats = new FrameStats("a" + tag, 1);
    private final FrameStats videoStats = new FrameStats("v" + tag, 2);



    public RtmpPublisher() {
        super("RtmpPublish", 0, null);
    }

    // Returns {first NAL offset, first NAL size, second NAL offset, second NAL size}
    private static final int[] findNalPositions(byte[] src) {
        // The first 3- or 4-byte start code sets info[0] to the byte after it; the second sets the
        // first NAL's size and makes the second NAL run to the array end. Example: 4-byte code, 5
        // bytes, 4-byte code, 4 bytes (17 total) gives {4, 5, 13, 4}.
        int offset = 0;

        int[] info = new int[4];
        while (offset < src.length) {
            int prefixSize;
            if (src[offset] == 0 && src[offset + 1] == 0 && src[offset + 2] == 0 &&
                    src[offset + 3] == 1) {
                prefixSize = 4;
            } else if ((src[offset] == 0 && src[offset + 1] == 0 && src[offset + 2] == 1)) {
                prefixSize = 3;
            } else {
                offset++;
                continue;
            }
            if (info[0] == 0) {
                offset += prefixSize;
                info[0] = offset;
                continue;
            }
            if (info[1] != 0) {
                continue;
            }
            info[1] = offset - info[0];
            info[2] = offset + prefixSize;
            info[3] = src.length - info[2];
            break;
        }

        return info;
    }

    /**
     * Writes the current time into the URL's stateTimes slot given by flag; URLs without a
     * ConnState record are ignored.
     */
    private void stampConn(String url, int flag) {
        ConnState c = connStates.get(url);
        if (c != null) {
            c.stateTimes[flag] = System.currentTimeMillis();
        }
    }

    /**
     * Drops queued handler work, then closes every active connection and parks it in pendingConns
     * so the next publishable sample can reopen it.
     */
    private void resetSession() {
        getHandler().removeMessages(ACTION_CONNECT);
        getHandler().removeMessages(ACTION_RETRY);
        getHandler().removeMessages(SEND_NEXT);
        getHandler().removeMessages(ACTION_CONFIG);
        getHandler().removeMessages(CHECK_CONN);

        Iterator<RTMP> iter = activeConns.iterator();
        while (iter.hasNext()) {
            RTMP rtmp = iter.next();
            Log2.info(tag, rtmp + "1-close");
            rtmp.close();
            setState(rtmp.url, STATE_CLOSING);
            Log2.info(tag, rtmp + "2-close");

            iter.remove();
            pendingConns.add(rtmp);
        }

        // Queued packets go back to the pool so their buffers are reused after the reset.
        RTMP.Packet packet;
        while ((packet = audioQueue.poll()) != null) {
            returnPacket(packet);
        }

        while ((packet = videoQueue.poll()) != null) {
            returnPacket(packet);
        }

        // Clearing sentTracks keeps canPublish() false until a new video key frame arrives,
        // whenever video config was received.
        sentTracks = 0;
        audioStats.reset();
        videoStats.reset();

        // Offset 0 makes the first publishable sample after the pause start a new connect round.
        clock.setOffset(0);
        // CHECK_CONN was removed above, so the stall check is restarted while any URL is still
        // tracked.
        if (!connStates.isEmpty()) {
            sendEmptyMessage(CHECK_CONN);
        }
    }

    /**
     * Only registers or resets the URL's ConnState; the socket is opened later by retryPending(),
     * which process() posts once publishing can start.
     */
    private void connect(String url) {
        setState(url, STATE_INIT);//可以进行连接
    }

    /**
     * Expects a Bundle with "url" and EXTRA_REASON strings; every connection with that URL in
     * either list is closed, removed and recorded as STATE_CLOSING with the reason.
     */
    private void closeConnection(Bundle b) {
        if (b == null) {
            return;
        }

        String url = b.getString("url");
        String reason = b.getString(EXTRA_REASON);
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Iterator<RTMP> iter = activeConns.iterator();
        while (iter.hasNext()) {
            RTMP rtmp = iter.next();
            if (url.equals(rtmp.url)) {
                Log2.info(tag, "close inactiveConn rtmp " + rtmp + ", by:" + reason);
                iter.remove();
                rtmp.close();
                changeState(rtmp.url, STATE_CLOSING, reason);
            }
        }

        Iterator<RTMP> iter2 = pendingConns.iterator();
        while (iter2.hasNext()) {
            RTMP rtmp = iter2.next();
            if (url.equals(rtmp.url)) {
                Log2.info(tag, "close inactiveConn rtmp " + rtmp + ", by:" + reason);
                rtmp.close();
                changeState(rtmp.url, STATE_CLOSING, reason);
                iter2.remove();
            }
        }
    }

    /**
     * A key frame marks its track as sent and stamps slot 5 (audio) or 2 (video) on every
     * connection.
     */
    private void recordSentTrack(StreamSample frame) {
        sentTracks |= frame.trackId;
        if (frame.trackId == TYPE_AUDIO) {
            sendMessage(Message.obtain(null, ACTION_CONFIG, 5, 0));
        } else if (frame.trackId == TYPE_VIDEO) {
            sendMessage(Message.obtain(null, ACTION_CONFIG, 2, 0));
        }
    }

    /**
     * Each polled video packet stamps slot 3 on every connection and feeds its timestamp and size
     * to the stats.
     */
    private RTMP.Packet pollVideoPacket() {
        RTMP.Packet pkt = videoQueue.poll();
        if (pkt != null) {
            sendMessage(Message.obtain(null, ACTION_CONFIG, 3, 0));
            videoStats.report(this.toString());
            videoStats.onFrame(pkt.m_nTimeStamp, pkt.m_nBodySize);
        }
        return pkt;
    }

    private RTMP.Packet pollAudioPacket() {
        RTMP.Packet pkt = audioQueue.poll();
        if (pkt != null) {
            sendMessage(Message.obtain(null, ACTION_CONFIG, 6, 0));
            audioStats.report(this.toString());
            audioStats.onFrame(pkt.m_nTimeStamp, pkt.m_nBodySize);
        }
        return pkt;
    }

    /**
     * Writes into pkt.m_body from its current position; the config branch copies the three bytes
     * after the first start code, then both NAL units found by findNalPositions, each prefixed
     * with its length, SPS first and PPS second.
     */
    private RTMP.Packet buildVideoPacket(StreamSample frame, RTMP.Packet pkt) {
        if (frame.subtype == SUBTYPE_CSD) {
            byte[] array = new byte[frame.data.remaining()];
            frame.data.get(array);

            int[] nals = findNalPositions(array);
            int spsSize = nals[1];
            int ppsSize = nals[3];

            pkt.m_body.put((byte) 0x17);
            pkt.m_body.put((byte) 0x00).put((byte) 0x00).put((byte) 0x00).put((byte) 0x00);
            pkt.m_body.put((byte) 0x01);
            pkt.m_body.put(array[nals[0] + 1]).put(array[nals[0] + 2]).put(array[nals[0] + 3]);
            pkt.m_body.put((byte) 0xff);
            //sps
            pkt.m_body.put((byte) 0xe1);
            // Lengths are stored as 16-bit values, so NAL sizes above 32767 would not fit.
            pkt.m_body.putShort((short) nals[1]);
            pkt.m_body.put(array, nals[0], nals[1]);
            //pps
            pkt.m_body.put((byte) 0x01);
            pkt.m_body.putShort((short) nals[3]);
            pkt.m_body.put(array, nals[2], nals[3]);
            pkt.m_nBodySize = pkt.m_body.position();

            pkt.m_headerType = 0;
            pkt.m_nTimeStamp = 0;
        } else {

            // A frame body is 5 header bytes, then a 4-byte length and the NAL data without its
            // start code. Example: 4 start-code bytes plus 1000 payload bytes give m_nBodySize 5 +
            // 4 + 1000 = 1009.
            byte frameTypeByte;
            if (frame.subtype == SUBTYPE_KEY) {//关键帧
                frameTypeByte = 0x17;
            } else {
                frameTypeByte = 0x27;
            }

            pkt.m_body.put(frameTypeByte);
            pkt.m_body.put((byte) 0x01).put((byte) 0x00).put((byte) 0x00).put((byte) 0x00);

            skipStartCode(frame.data);

            int size = frame.data.remaining();
            pkt.m_body.putInt(size);
            pkt.m_body.put(frame.data);
            pkt.m_nBodySize = pkt.m_body.position();

            pkt.m_headerType = 0;//等于1的话就当两个相邻包为时间增量关系，否则就当为绝对时间戳
            pkt.m_nTimeStamp = clock.toTimestamp(getSampleTicks(frame));
        }
        pkt.frameType = frame.subtype;
        pkt.m_packetType = 9;
        pkt.m_nChannel = 0x04;
        return pkt;
    }

    /**
     * Config frames get second header byte 0 and timestamp 0; other frames get 1 and a clock
     * timestamp, so the body is always 2 bytes plus the sample bytes.
     */
    private RTMP.Packet buildAudioPacket(StreamSample frame, RTMP.Packet pkt) {
        if (frame.subtype == SUBTYPE_CSD) {
            pkt.m_body.put(audioHeaderByte).put((byte) 0x00).put(frame.data);
            pkt.m_nBodySize = pkt.m_body.position();

            pkt.m_headerType = 1;
            pkt.m_nTimeStamp = 0;
        } else {
            pkt.m_body.put(audioHeaderByte).put((byte) 0x01).put(frame.data);
            pkt.m_nBodySize = pkt.m_body.position();

            pkt.m_headerType = 0;
            pkt.m_nTimeStamp = clock.toTimestamp(getSampleTicks(frame));
        }
        pkt.frameType = frame.subtype;
        pkt.m_packetType = 8;
        pkt.m_nChannel = 0x04;
        return pkt;
    }

    /**
     * Tick slot 2 of the sample's perf record is the single time base for timestamps, the timing
     * gate and the clock offset.
     */
    private static long getSampleTicks(StreamSample frame) {
        return frame.perf.ticks[2];
    }

    /**
     * Checks the stats' pendingFrames() rather than the queue size; any trackId other than
     * TYPE_AUDIO is checked against the video limit.
     */
    private boolean isQueueFull(int trackId) {
        if (trackId == TYPE_AUDIO) {
            if (audioStats.pendingFrames() > MAX_AUDIO_FRAME_CNT) {
                return true;
            }
        } else {
            if (videoStats.pendingFrames() > MAX_VIDEO_FRAME_CNT) {
                return true;
            }
        }
        return false;
    }

    private void enqueueAudio(RTMP.Packet pkt) {
        audioStats.onFrameIn();
        audioQueue.offer(pkt);
    }

    private void enqueueVideo(RTMP.Packet pkt) {
        videoStats.onFrameIn();
        videoQueue.offer(pkt);
    }

    /**
     * A pooled packet is reused only when its buffer holds size bytes; otherwise it goes back and
     * a new one gets at least 131072. Example: size 200256 with a 131072-byte pooled packet yields
     * a new 200256-byte packet.
     */
    private RTMP.Packet obtainPacket(int size) {
        RTMP.Packet pkt = packetPool.poll();
        if (pkt != null && pkt.m_body.capacity() < size) {
            packetPool.offer(pkt);
            pkt = null;
        }

        if (pkt == null) {
            pkt = new RTMP.Packet(Math.max(131072, size));
        }

        // Reset clears any old body, and big-endian order makes the putShort/putInt lengths in the
        // build methods big-endian.
        pkt.reset();
        pkt.m_body.order(ByteOrder.BIG_ENDIAN);
        return pkt;
    }

    @Override
    protected void onFrameIn() {
        // Prepares config packets, native buffers and clock; setInitialized(true) at the end
        // releases process() calls waiting in awaitInit().
        audioHeaderByte = (savedState.getInt("channels", 1) == 1 ? (byte) 0xae : (byte) 0xaf);
        audioConfigPacket.reset();
        videoConfigPacket.reset();
        sendPacket.reset();

        audioConfigPacket.nativeAlloc(256);
        videoConfigPacket.nativeAlloc(256);
        sendPacket.nativeAlloc(2097152);

        clock.setOffset(0);

        setInitialized(true);
    }

    @Override
    protected void onFrameOut() {
        // Closes every connection, forgets all URL states and frees the native memory of config,
        // scratch, queued and pooled packets; clearing initialized makes process() fail until
        // onFrameIn() runs again.
        for (RTMP rtmp : activeConns) {
            rtmp.close();
            setState(rtmp.url, STATE_CLOSING);
        }

        for (RTMP rtmp : pendingConns) {
            rtmp.close();
            setState(rtmp.url, STATE_CLOSING);
        }

        activeConns.clear();
        pendingConns.clear();
        connStates.clear();

        audioConfigPacket.nativeFree();
        videoConfigPacket.nativeFree();
        sendPacket.nativeFree();
        sentTracks = 0;
        receivedTracks = 0;
        int count = 0;
        initialized = false;

        RTMP.Packet pkt;
        while ((pkt = audioQueue.poll()) != null) {
            count++;
            pkt.nativeFree();
        }

        while ((pkt = videoQueue.poll()) != null) {
            count++;
            pkt.nativeFree();
        }

        while ((pkt = packetPool.poll()) != null) {
            count++;
            pkt.nativeFree();
        }
        Log2.info(tag, "mPktPool=" + count);
    }

    private void setInitialized(boolean value) {
        // Acts only while the flag is false, so once true it stays true until onFrameOut() clears
        // it directly; notifyAll wakes awaitInit().
        if (!initialized) {
            synchronized (stateLock) {
                try {
                    initialized = value;
                    stateLock.notifyAll();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private boolean awaitInit() {
        // Waits at most 2000 ms once and returns the flag as it stands, so a timeout or early
        // wake-up before init gives false.
        if (!initialized) {
            synchronized (stateLock) {
                try {
                    stateLock.wait(2000);
                } catch (Exception ignored) { }
            }
        }
        return initialized;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Every message is reported as handled; unknown codes are ignored.
        switch (msg.what) {
            case ACTION_CONNECT:
                connect((String) msg.obj);
                break;
            case ACTION_RETRY:
                retryPending();
                break;
            case ACTION_CLOSE:
                closeConnection((Bundle) msg.obj);
                break;
            case ACTION_RESET:
                resetSession();
                break;
            case SEND_NEXT:
                sendNextPacket();
                break;
            case ACTION_CONFIG:
                applyFlagToConns(msg.arg1);
                break;
            case CHECK_CONN:
                checkStalls();
                break;
        }
        return true;
    }

    @Override
    public boolean process(Object out) {
        // Returns false when initialization did not happen within awaitInit()'s wait.
        if (!awaitInit()) {
            Log2.error(tag, "Thread is not initialized");
            return false;
        }

        StreamSample frame = (StreamSample) out;
        // Config frames are saved even while stopped or paused; other samples are handled only
        // while running.
        switch (frame.subtype) {
            case SUBTYPE_CSD:
                saveConfigFrame(frame);
                break;
            default:
                if (!stopped && !paused) {
                    // The key frame is recorded before canPublish() so that this very frame can
                    // unlock publishing.
                    if (frame.subtype == SUBTYPE_KEY) {
                        recordSentTrack(frame);
                    }

                    // Samples arriving before publishing can start are logged and skipped, yet
                    // process() still returns true.
                    if (!canPublish()) {
                        Log2.info(tag, "trackIds=" + trackMask + ","
                                + receivedTracks + "," + sentTracks
                                + ", sample=" + frame);
                        break;
                    }

                    // Offset 0 marks the first publishable sample since start or reset: its ticks
                    // become timestamp zero, and ACTION_RETRY opens the pending connections.
                    if (clock.getOffset() == 0) {
                        clock.setOffset(-getSampleTicks(frame));
                        Log2.warn(tag, "=====canPublish, now send message:ACTION_OPEN");
                        sendEmptyMessage(ACTION_RETRY);//通知打开多个rtmp连接
                    }

                    // Drops return false; with timingCheckEnabled off, both the sync gate and the
                    // queue limits are skipped.
                    if (timingCheckEnabled) {
                        if (!timingGate.allowSample(frame)) {
                            long ts = getSampleTicks(frame);
                            Log2.warn(tag, "[ASync]" + timingGate + " drop sample=" + ts);
                            return false;
                        }

                        if (isQueueFull(frame.trackId)) {
                            Log2.warn(tag, "Queue is full. drop sample=" + frame);
                            return false;
                        }
                    }

                    // Samples of tracks outside trackMask pass all checks but are never queued;
                    // 256 spare bytes cover the packet headers.
                    if (isTrackEnabled(frame.trackId)) {
                        RTMP.Packet pkt = obtainPacket(frame.data.remaining() + 256);
                        if (frame.trackId == TYPE_AUDIO) {
                            enqueueAudio(buildAudioPacket(frame, pkt));
                        } else if (frame.trackId == TYPE_VIDEO) {
                            enqueueVideo(buildVideoPacket(frame, pkt));
                        }
                    }
                }
        }
        return true;
    }

    private boolean canPublish() {
        // Every track in trackMask needs a config frame, and when video config arrived, a video
        // key frame since the last reset. Example: trackMask 3, receivedTracks 3, sentTracks 1
        // gives false until a video key frame makes sentTracks 3.
        return trackMask > 0 && (receivedTracks & trackMask) == trackMask &&
                ((receivedTracks & TYPE_VIDEO) != TYPE_VIDEO || (sentTracks & TYPE_VIDEO) == TYPE_VIDEO);
    }

    /**
     * Hook called after a connection opens, before metadata and config frames are sent; it does
     * nothing here.
     */
    protected void onConnected(RTMP rtmp) {
    }

    private boolean openRtmp(RTMP rtmp) {
        try {
            // Closing first makes each attempt start fresh; on success metadata and stored config
            // packets go out before the caller adds it to activeConns, and exceptions leave the
            // result to isConnected().
            rtmp.close();
            Log2.info(tag, rtmp + "1-open");
            if (rtmp.resetAndConnect(200, true)) {
                onConnected(rtmp);
                sendMetadata(rtmp);

                sendConfigFrames(rtmp);
            }
            Log2.info(tag, rtmp + "2-open, isConnected() = " + rtmp.isConnected());
        } catch (Exception e) {
            Log2.error(tag, e.toString());
            e.printStackTrace();
        }
        return rtmp.isConnected();
    }

    private void changeState(String url, int newState, String reason) {
        // Records exist only once a URL enters STATE_INIT, so transitions for unknown URLs are
        // ignored. A repeated state is dropped except PUSHING and CONNECTING, which notify each
        // time; INIT restarts every timestamp.
        ConnState state = connStates.get(url);
        if (state == null && newState == STATE_INIT) {
            state = new ConnState();
            connStates.put(url, state);
        }
        if (state != null && (state.state != newState || newState == STATE_PUSHING || newState == STATE_CONNECTING)) {
            state.state = newState;

            if (newState == STATE_INIT) {
                state.stateTimes[0] = System.currentTimeMillis();
                state.stateTimes[1] = 0;
                state.stateTimes[2] = 0;
                state.stateTimes[3] = 0;
                state.stateTimes[4] = 0;
                state.stateTimes[5] = 0;
                state.stateTimes[6] = 0;
            }
            onConnStateChanged(url, state.state, reason);
        }
    }

    /**
     * Subclass hook for every accepted state change; the default only logs it.
     */
    protected void onConnStateChanged(String url, int state, String reason) {
        Log2.infof(tag, "state change(%s, %d, %s)", url, state, reason);
    }


    private void setState(String url, int newState) {
        changeState(url, newState, "");
    }

    /**
     * Passes null for a disabled track's config.
     */
    private void sendMetadata(RTMP rtmp) {
        rtmp.nativeSendMetadata(
                isTrackEnabled(TYPE_AUDIO) ? audioConfigBuffer : null,
                isTrackEnabled(TYPE_VIDEO) ? videoConfigBuffer : null);
    }

    /**
     * Replays only configs that were saved (body size above 0) for enabled tracks.
     */
    private void sendConfigFrames(RTMP rtmp) {
        if (audioConfigPacket.m_nBodySize > 0 && isTrackEnabled(TYPE_AUDIO)) {
            Log2.info(tag, rtmp + "flush audioCfgPkt=" + audioConfigPacket);
            sendToConn(rtmp, audioConfigPacket);
        }
        if (videoConfigPacket.m_nBodySize > 0 && isTrackEnabled(TYPE_VIDEO)) {
            Log2.info(tag, rtmp + "flush videoCfgPkt=" + videoConfigPacket);
            sendToConn(rtmp, videoConfigPacket);
        }
    }

    @Override
    public void setEnabled(boolean enable) {
        // Enabling posts ACTION_RESET, so publishing restarts from a new key frame and clock
        // offset.
        super.setEnabled(enable);
        if (enable) {
            sendEmptyMessage(ACTION_RESET);
        }
    }

    @Override
    public void start() {
        // Settings come from savedState: "trackIds" (default both tracks), "rtmp_push_url" (URLs
        // separated by ';') and "syncTimeSlider" (default 200); with no URL nothing is queued.
        Log2.info(tag, "-- start -- " + savedState);
        audioStats.reset();
        videoStats.reset();
        retryCount = 0;

        trackMask = savedState.getInt("trackIds", TYPE_AUDIO | TYPE_VIDEO);
        String url = savedState.getString("rtmp_push_url");
        int syncTimeSlider = savedState.getInt("syncTimeSlider", 200);

        if (url != null && !url.isEmpty()) {
            timingGate.setSyncWindow(syncTimeSlider);
            mediaSync.setFrameRate(46);

            String[] urls = url.split(";");
            // Each URL becomes a pending connection and gets a ConnState through ACTION_CONNECT.
            // Example: six URLs with maxConnections 5 leave the sixth unused.
            for (int i = 0; i < urls.length && i < maxConnections; i++) {
                pendingConns.add(new RTMP(urls[i]));
                sendMessage(Message.obtain(null, ACTION_CONNECT, urls[i]));
            }
            sendEmptyMessage(CHECK_CONN);
        }
    }

    /**
     * True only when every bit of trackId is set in trackMask.
     */
    private boolean isTrackEnabled(int trackId) {
        return (trackMask & trackId) == trackId;
    }

    @Override
    public String toString() {
        return String.format("conn=(%d,%d) queue=(%d,%d,%d)",
                activeConns.size(), pendingConns.size(), packetPool.size(), audioQueue.size(), videoQueue.size());
    }

    /**
     * Writes a copy in the shared sendPacket so the pooled packet stays intact for the next
     * connection; an exception closes the connection, and the false result moves it to
     * pendingConns.
     */
    private boolean sendToConn(RTMP conn, RTMP.Packet packet) {
        try {
            conn.writePacket(sendPacket.copyFrom(packet));
        } catch (Exception e) {
            Log2.error(tag, e.toString());
            conn.close();
        }
        return conn.isConnected();
    }

    private void sendNextPacket() {

        // Sends one packet per call: audio goes first when its timestamp is 0 or not later than
        // video's, otherwise video. Example: audio 40 and video 33 send the video packet, and the
        // audio waits for the next call.
        RTMP.Packet audio = audioQueue.peek();
        RTMP.Packet video = videoQueue.peek();

        if (audio != null || video != null) {
            try {
                RTMP.Packet pkt;
                if (video == null) {
                    pkt = pollAudioPacket();
                } else if (audio == null) {
                    pkt = pollVideoPacket();
                } else {
                    if (audio.m_nTimeStamp == 0 || audio.m_nTimeStamp <= video.m_nTimeStamp) {
                        pkt = pollAudioPacket();
                    } else if (video.m_nTimeStamp == 0 || video.m_nTimeStamp <= audio.m_nTimeStamp) {
                        pkt = pollVideoPacket();
                    } else {
                        pkt = pollAudioPacket();
                    }
                }

                if (pkt == null) {
                    throw new RuntimeException("Fkkk, it must be code issue!!!");
                }

                if (verbose) {
                    Log2.info(tag, pkt.toString());
                }

                // All active connections get the same packet; failed ones move to pendingConns,
                // and afterwards the packet returns to the pool.
                Iterator<RTMP> iter = activeConns.iterator();
                while (iter.hasNext()) {
                    RTMP rtmp = iter.next();
                    if (!sendToConn(rtmp, pkt)) {//sendPacket.copyFrom(packet)再在sendPacket上做操作
                        iter.remove();
                        pendingConns.add(rtmp);
                    }
                }
                returnPacket(pkt);

            } catch (Exception e) {
                Log2.error(tag, e.toString());
                e.printStackTrace();
            }
        }
        // The next call follows in 1 ms, but scheduleNext stops the loop once no connection is
        // active.
        scheduleNext(1);
    }

    private void scheduleNext(long delay) {
        // SEND_NEXT continues only with active connections; while any are pending, a retry is
        // queued 2 s ahead unless one is already waiting.
        if (!activeConns.isEmpty()) {
            sendEmptyMessageDelayed(SEND_NEXT, delay);
        }
        if (!pendingConns.isEmpty() && !hasMessage(ACTION_RETRY)) {
            Log2.infof(tag, "try again in 2s. conn=%d,%d", activeConns.size(), pendingConns.size());
            sendEmptyMessageDelayed(ACTION_RETRY, 2000);
        }
    }

    private void returnPacket(RTMP.Packet packet) {
        packetPool.offer(packet);
    }

    private void retryPending() {
        // Tries each pending connection once per call and moves every one that opens into
        // activeConns.
        Iterator<RTMP> iter = pendingConns.iterator();
        while (iter.hasNext()) {
            RTMP rtmp = iter.next();
            setState(rtmp.url, STATE_CONNECTING);
            if (openRtmp(rtmp)) {
                iter.remove();
                activeConns.add(rtmp);
                this.retryCount = 0;
            }
        }
        // Every active connection, old or new, is marked connected then pushing, and slot 3 (plus
        // slot 6 when audio is enabled) is refreshed so checkStalls() times from now.
        for (RTMP rtmp : activeConns) {
            setState(rtmp.url, STATE_CONNECTED);
            setState(rtmp.url, STATE_PUSHING);
            ConnState cs = connStates.get(rtmp.url);
            if (cs != null) {
                cs.stateTimes[3] = System.currentTimeMillis();
                if (isTrackEnabled(TYPE_AUDIO)) {
                    cs.stateTimes[6] = System.currentTimeMillis();
                }
            }
        }

        // retryCount is tested before it is incremented, so pending connections are dropped on the
        // 11th consecutive round that still leaves some; their records are removed, so
        // checkStalls() no longer sees them.
        if (!pendingConns.isEmpty() && retryCount++ >= 10) {
            Iterator<RTMP> it = pendingConns.iterator();
            while (it.hasNext()) {
                RTMP rtmp = it.next();
                setState(rtmp.url, STATE_ERROR);
                rtmp.close();

                connStates.remove(rtmp.url);
            }
            pendingConns.clear();
        }
        scheduleNext(0);//无论是否打开成功都执行，这样可以一直循环，直到active和pending连接都为空才停止
    }

    private void saveConfigFrame(StreamSample frame) {
        // Records the track's config arrival, stamps slot 4 (audio) or 1 (video), copies the raw
        // bytes for metadata and rebuilds the stored config packet.
        receivedTracks |= frame.trackId;

        // put() consumes frame.data, so position and limit are saved and restored after the copy
        // and once more at the end.
        int pos = frame.data.position();
        int limit = frame.data.limit();

        if (frame.trackId == TYPE_AUDIO) {
            sendMessage(Message.obtain(null, ACTION_CONFIG, 4, 0));
            audioConfigBuffer.clear();
            audioConfigBuffer.put(frame.data).flip();
            frame.data.position(pos).limit(limit);

            audioConfigPacket.reset();
            buildAudioPacket(frame, audioConfigPacket);
            Log2.info(tag, "save audioCfgPkt=" + audioConfigPacket.m_nBodySize);
        } else if (frame.trackId == TYPE_VIDEO) {
            sendMessage(Message.obtain(null, ACTION_CONFIG, 1, 0));
            videoConfigBuffer.clear();
            videoConfigBuffer.put(frame.data).flip();
            frame.data.position(pos).limit(limit);

            videoConfigPacket.reset();
            buildVideoPacket(frame, videoConfigPacket);
            Log2.info(tag, "save videoCfgPkt=" + videoConfigPacket.m_nBodySize);
        }
        frame.data.position(pos).limit(limit);
    }

    /**
     * Stamps the stateTimes slot given by ACTION_CONFIG arg1 on every connection in both lists.
     */
    private void applyFlagToConns(int flag) {
        for (RTMP conn : pendingConns) {
            if (conn != null) {
                stampConn(conn.url, flag);
            }
        }

        for (RTMP conn : activeConns) {
            if (conn != null) {
                stampConn(conn.url, flag);
            }
        }
    }

    private void checkStalls() {
        // Removing queued CHECK_CONN first keeps a single check chain, re-posted every 1000 ms at
        // the end.
        getHandler().removeMessages(CHECK_CONN);

        long now = System.currentTimeMillis();
        for (Map.Entry<String, ConnState> e : connStates.entrySet()) {
            String url = e.getKey();
            ConnState state = e.getValue();

            // A URL stuck in INIT over 5000 ms is marked closing, with the reason naming the first
            // missing step: video config (slot 1), audio config (slot 4) when audio is enabled,
            // otherwise video key frame.
            if (state.state == STATE_INIT) {
                if (now - state.stateTimes[0] > 5000) {
                    changeState(url, STATE_CLOSING,
                            state.stateTimes[1] == 0 ? "no.video.config.frame" :
                                    (isTrackEnabled(TYPE_AUDIO) && state.stateTimes[4] == 0 ? "no.audio.config.frame" : "no.video.key.frame"));
                }
            } else if (state.state == STATE_PUSHING) {
                // While pushing, no video packet for 5000 ms or no audio for 10000 ms marks the
                // URL closing, and both sent within 1000 ms re-reports PUSHING; checkStalls()
                // itself closes no connection.
                long vts = state.stateTimes[3];
                long ats = state.stateTimes[6];
                if (now - vts > 5000) {
                    changeState(url, STATE_CLOSING, "no.video.frame.pushing");
                } else if (isTrackEnabled(TYPE_AUDIO) && now - ats > 10000) {
                    changeState(url, STATE_CLOSING, "no.audio.frame.pushing");
                } else if (now - vts < 1000 && isTrackEnabled(TYPE_AUDIO) && now - ats < 1000) {
                    setState(url, STATE_PUSHING);
                }
            }
        }
        sendEmptyMessageDelayed(CHECK_CONN, 1000);
    }

    /**
     * Expects the buffer to start at a start code: a 1 at offset 2 means a 3-byte code, anything
     * else skips 4 bytes.
     */
    private static void skipStartCode(ByteBuffer buffer) {
        int pos = buffer.position();
        int prefixSize = (buffer.get(pos + 2) == 1 ? 3 : 4);
        buffer.position(pos + prefixSize);
    }

    /**
     * Video always passes and sets videoTime; audio passes until any video has been seen, then
     * only while it lags video by less than syncWindow ticks.
     */
    static private class TimingGate {
        private long syncWindow;
        private long audioTime;
        private long videoTime;

        private boolean checkAudioSync(long ts) {
            if (videoTime > 0) {
                audioTime = ts;
                // Example: syncWindow 200 and videoTime 5000 let audio 4801 pass (-199 > -200) but
                // drop audio 4800.
                return (audioTime - videoTime > -syncWindow);
            }
            return true;
        }

        private boolean recordVideoTime(long ts) {
            videoTime = ts;
            return true;
        }

        public boolean allowSample(StreamSample sample) {
            long ts = getSampleTicks(sample);
            if (sample.trackId == TYPE_AUDIO) {
                return checkAudioSync(ts);
            } else {
                return recordVideoTime(ts);
            }
        }

        /**
         * Also clears both times, so a new session starts without a reference video time.
         */
        public void setSyncWindow(long w) {
            syncWindow = w;
            audioTime = videoTime = 0;
        }

        @Override
        public String toString() {
            return syncWindow + "," + audioTime + "," + videoTime;
        }
    }
}
