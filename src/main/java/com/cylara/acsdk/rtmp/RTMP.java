/*
 * Wraps a native RTMP connection whose handle is allocated once in the constructor, and turns
 * native result codes into IOExceptions. SneakyThrows lets those checked exceptions leave methods
 * that do not declare them. writePacket gates each outgoing packet with two bitmasks indexed by
 * packet type. Audio needs its config to have been sent first, and video also needs a key frame
 * before any inter frame. A duplicate config is skipped. Reconnecting clears both masks, so every
 * new connection must send its config and key frames again. Packet and Chunk carry the header
 * fields and buffers that the native read and send calls fill or consume.
 */
package com.cylara.acsdk.rtmp;

import com.cylara.utils.Logger;

import lombok.SneakyThrows;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Java wrapper around a native RTMP connection.
 */
public final class RTMP {
    /**
     * A static switch shared by every connection; when set, each packet that passes the checks is
     * logged before it is sent.
     */
    public static boolean logEnabled;

    public final String url;
    private final long mNativeHandle;
    /**
     * Bit (1 << packet type) is set once a key frame of that type has been seen on this
     * connection.
     */
    private int keyFrameFlags;
    /**
     * Bit (1 << packet type) is set while a config of that type counts as sent; writePacket clears
     * it again if the send fails.
     */
    private int configFlags;

    public RTMP(String url) {
        this.url = url;
        mNativeHandle = nativeAlloc();
    }

    public static native String nativeAuthSign(String url);

    public static native void nativeClassInit();

    private static native long nativeAlloc();

    /**
     * All bits of the mask must be set: with flags 256 (only type 8), type 9 gives mask 512 and
     * returns false.
     */
    private static boolean hasFlag(int flags, byte type) {
        final int mask = 1 << type;
        return (flags & mask) == mask;
    }

    private native void nativeClose();

    private native void nativeFree();

    public void close() {
        nativeClose();
    }

    private native int nativeConnect(String url, int timeout, boolean islive);

    /**
     * Always connects in non-live mode and also resets the per-connection flags.
     */
    public boolean connect(int timeout) {
        return resetAndConnect(timeout, false);
    }

    public static native int nativeAvcType(ByteBuffer pBuffer);

    private native boolean nativeIsConnected();

    public boolean isConnected() {
        return nativeIsConnected();
    }

    private native boolean nativeIsStreamConnected();

    private native int nativeIsReadable(int timeout);

    @SneakyThrows
    public boolean isReadable(int timeout) {
        // -20000 means not readable and is not treated as an error; any other negative value
        // throws, 0 gives false and a positive value gives true.
        int result = nativeIsReadable(timeout);
        if (result == -20000) return false;
        if (result < 0)
            throw new IOException(toString() + "Connection lost. " + result + "," + nativeIsConnected() + "," + nativeIsStreamConnected());
        return result > 0;
    }

    private native int nativeReadPacket(Packet packet);

    @SneakyThrows
    public Packet readPacket(Packet packet) {
        // reset clears the header fields but not frameType, and the same object is returned on
        // success.
        packet.reset();
        int result = nativeReadPacket(packet);
        if (result == -10000 || result == -30000)
            throw new IOException(toString() + "Connection lost. " + result + "," + nativeIsConnected() + "," + nativeIsStreamConnected());
        // Zero and negative codes other than the two fatal ones mean no packet is available.
        if (result <= 0) return null;
        return packet;
    }

    private native int nativeSendPacket(Packet packet);

    @SneakyThrows
    public boolean writePacket(Packet packet) {
        final byte flag = packet.m_packetType;
        // frame types: 3 = config, 1 = key frame, 0 = inter frame
        if (packet.frameType == 3) {
            // A second config of the same type is reported as written but never reaches the native
            // layer.
            if (hasFlag(configFlags, flag)) {
                Logger.warn("RTMP", toString() + "already has config(" + flag + ")");
                return true;
            }
            // Marked before the checks below so the config packet itself passes the config test.
            configFlags = setFlag(configFlags, flag);
        } else if (packet.frameType == 1) {
            // A key frame marks its type, so later inter frames of that type pass the check at the
            // video branch.
            keyFrameFlags = setFlag(keyFrameFlags, flag);
        }
        // packet types: 8 = audio, 9 = video
        if (flag == 8) {
            if (!hasFlag(configFlags, flag)) {
                Logger.warn("RTMP", toString() + "config(" + flag + ") not found");
                return false;
            }
        } else if (flag == 9) {
            if (!hasFlag(configFlags, flag)) {
                Logger.warn("RTMP", toString() + "config(" + flag + ") not found");
                return false;
            }
            // Only inter frames are held back; a key frame or config is allowed through.
            if (!hasFlag(keyFrameFlags, flag) && packet.frameType == 0) {
                Logger.warn("RTMP", toString() + "keyFrame(" + flag + ") not found");
                return false;
            }
        }
        if (logEnabled) Logger.info("RTMP", toString() + packet);
        if (packet.frameType == 3) {
            Logger.info("RTMP", toString() + "write cfgFrame=" + packet);
        } else if (packet.frameType == 1) {
            Logger.info("RTMP", toString() + "write keyFrame=" + packet);
        }
        int result = nativeSendPacket(packet);
        if (result == -10000 || result == -30000)
            throw new IOException(toString() + "Connection lost. " + result + "," + nativeIsConnected() + "," + nativeIsStreamConnected());
        // Only a native result of exactly 1 counts as sent. An unsent config clears its flag.
        if (result != 1) {
            // Clearing the bit lets a retried config be sent instead of being skipped as a
            // duplicate.
            if (packet.frameType == 3) configFlags &= ~(1 << flag);
            return false;
        }
        return true;
    }

    public native int nativeSendMetadata(ByteBuffer metadata, ByteBuffer duration);

    public boolean resetAndConnect(int timeout, boolean islive) {
        // A new connection starts with no config or key frame marked.
        keyFrameFlags = 0;
        configFlags = 0;
        return 1 == nativeConnect(url, timeout, islive);
    }

    @Override
    public String toString() {
        return "[" + url + "]";
    }

    private static int setFlag(int flags, byte type) {
        final int mask = 1 << type;
        return flags | mask;
    }

    @SuppressWarnings("unused")
    public static class Chunk {
        /**
         * The header array has a fixed size of 18 bytes.
         */
        public final byte[] c_header = new byte[18];
        public ByteBuffer c_chunk = null;
        public int c_headerSize = 0;
        public int c_chunkSize = 0;
    }

    public static class Packet {
        public int frameType = 0;
        public byte m_headerType = 0;
        public byte m_packetType = 0;
        public byte m_hasAbsTimestamp = 0;// timestamp absolute or relative?
        public int m_nChannel = 0;
        public long m_nTimeStamp = 0;// timestamp
        public int m_nInfoField2 = 0;
        public int m_nBodySize = 0;
        public int m_nBytesRead = 0;
        public Chunk m_chunk;
        public final ByteBuffer m_body = null;

        /**
         * frameType and m_chunk are left unchanged, and the body is cleared only when one is
         * present.
         */
        public void reset() {
            m_headerType = 0;
            m_packetType = 0;
            m_hasAbsTimestamp = 0;
            m_nChannel = 0;
            m_nTimeStamp = 0;
            m_nInfoField2 = 0;
            m_nBodySize = 0;
            m_nBytesRead = 0;
            if (m_body != null) {
                m_body.clear();
            }
        }

        public Packet copyFrom(Packet other) {
            frameType = other.frameType;
            m_headerType = other.m_headerType;
            m_packetType = other.m_packetType;
            m_hasAbsTimestamp = other.m_hasAbsTimestamp;
            m_nChannel = other.m_nChannel;
            m_nTimeStamp = other.m_nTimeStamp;
            m_nInfoField2 = other.m_nInfoField2;
            m_nBodySize = other.m_nBodySize;
            m_nBytesRead = other.m_nBytesRead;
            // Copies the first m_nBodySize bytes from position 0 and restores the source position
            // and limit. For example, source position 100, limit 300 and size 200 copy bytes 0 to
            // 199 and leave 100 and 300. A target smaller than the size makes put throw
            // BufferOverflowException.
            if (m_body != null && other.m_body != null) {
                final int p = other.m_body.position();
                final int l = other.m_body.limit();
                m_body.clear();
                other.m_body.position(0).limit(other.m_nBodySize);
                m_body.put(other.m_body).flip();
                other.m_body.position(p).limit(l);
            }
            return this;
        }

        public Packet() {
        }

        /**
         * The body buffer of the given size is allocated natively.
         */
        public Packet(int size) {
            nativeAlloc(size);
        }

        @Override
        public String toString() {
            // Prints frameType, header type, packet type, timestamp and body size, in that order.
            return String.format("%d,%d,%d,%d,%d", frameType, m_headerType, m_packetType, m_nTimeStamp, m_nBodySize);
        }

        public native boolean nativeAlloc(int bufferSize);

        public native void nativeFree();
    }
}
