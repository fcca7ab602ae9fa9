package com.cylara.acsdk.rtmp;

import com.cylara.acsdk.core.StreamSample;
import com.cylara.utils.Logger;

import java.nio.ByteBuffer;

/**
 * Plays an RTMP stream: a thread of its own connects, reads the FLV tags and hands each AAC audio
 * (trackId 1) and H.264 video (trackId 2) tag on to onSample, the codec configuration with subtype
 * 3 and key frames with subtype 1. Video comes as Annex-B (start codes), audio as raw AAC frames.
 * A failed connection reaches onError, and the end of the stream disconnect.
 */
public class RtmpPlayer implements Runnable {
    private String url;
    private Thread thread;

    public synchronized void start(String url) {
        stop();
        this.url = url;
        thread = new Thread(this, "RtmpPlayer");
        thread.start();
    }

    public synchronized void stop() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    public void onError(String message) {
    }

    public void disconnect() {
    }

    public void onSample(StreamSample s) {
    }

    @Override
    public void run() {
        RTMP rtmp = new RTMP(url);
        RTMP.Packet packet = new RTMP.Packet(1 << 20);
        try {
            if (!rtmp.connect(5000)) {
                onError("connect failed: " + url);
                return;
            }
            while (!Thread.currentThread().isInterrupted()) {
                if (rtmp.isReadable(100) && rtmp.readPacket(packet) != null) {
                    StreamSample sample = toSample(packet);
                    if (sample != null)
                        onSample(sample);
                }
            }
            disconnect();
        } catch (Exception e) {
            // readPacket and isReadable throw once the connection is lost
            Logger.warn("RtmpPlayer", url + ": " + e);
            disconnect();
        } finally {
            rtmp.close();
            packet.nativeFree();
        }
    }

    /**
     * FLV tag bodies: video 0x17/0x27 (key/inter AVC), then 0 for the configuration record or 1
     * for length-prefixed NAL units after 3 bytes of composition time; audio 0xAF, then 0 for the
     * AudioSpecificConfig or 1 for a raw frame.
     */
    static StreamSample toSample(RTMP.Packet packet) {
        ByteBuffer body = packet.m_body;
        int size = packet.m_nBodySize;
        if (body == null || size < 2 || (packet.m_packetType != 8 && packet.m_packetType != 9))
            return null;
        StreamSample s = new StreamSample();
        boolean config = body.get(1) == 0;
        if (packet.m_packetType == 8) {
            s.trackId = 1;
            s.subtype = config ? 3 : 0;
            s.data = slice(body, 2, size - 2);
            return s;
        }
        if (size < 5)
            return null;
        s.trackId = 2;
        s.subtype = config ? 3 : ((body.get(0) & 0xF0) == 0x10 ? 1 : 0);
        s.data = config ? avcConfigToAnnexB(body, size) : lengthsToStartCodes(slice(body, 5, size - 5));
        return s;
    }

    private static ByteBuffer slice(ByteBuffer body, int offset, int length) {
        ByteBuffer copy = ByteBuffer.allocateDirect(Math.max(length, 0));
        for (int i = 0; i < length; i++)
            copy.put(body.get(offset + i));
        copy.flip();
        return copy;
    }

    /**
     * The 4-byte NAL unit lengths become 00 00 00 01 in place.
     */
    private static ByteBuffer lengthsToStartCodes(ByteBuffer nals) {
        int pos = 0;
        while (pos + 4 <= nals.limit()) {
            int length = nals.getInt(pos);
            nals.putInt(pos, 1);
            pos += 4 + length;
        }
        return nals;
    }

    /**
     * The SPS and PPS of an AVCDecoderConfigurationRecord (after the 5-byte tag header), each
     * behind a start code.
     */
    private static ByteBuffer avcConfigToAnnexB(ByteBuffer body, int size) {
        ByteBuffer out = ByteBuffer.allocateDirect(size + 16);
        int pos = 5 + 5;
        for (int set = 0; set < 2 && pos < size; set++) {
            int count = body.get(pos++) & (set == 0 ? 0x1F : 0xFF);
            for (int i = 0; i < count && pos + 2 <= size; i++) {
                int length = body.getShort(pos) & 0xFFFF;
                pos += 2;
                out.putInt(1);
                for (int j = 0; j < length && pos < size; j++)
                    out.put(body.get(pos++));
            }
        }
        out.flip();
        return out;
    }
}
