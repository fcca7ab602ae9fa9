/*
 * Holds the parameter and statistics objects passed between Java and the native engine. Java fills
 * the create, init, join, encryption and frame option objects before a call, while the statistics,
 * bandwidth and speaker holders appear as arguments to the event callbacks. Each nested class has
 * a static native nativeClassInit hook, and initNativeClasses runs a batch of them in one place.
 * The fromBundle readers copy settings from an Android Bundle, and the string helpers turn
 * transport mode names into the integer codes that RTSABase compares against. Holders that carry
 * lists allocate a fixed-length array up front with every slot filled, next to a separate count
 * field.
 */
package com.huawei.rtsa;

import android.os.Bundle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 与引擎相关的参数
 *
 */
public final class HRTSAEngineParam {
    /**
     * Calls each listed hook in sequence; RTSABase.initNativeLibs runs this before the event
     * handler's hook and its own.
     */
    static void initNativeClasses() {
        HRTSAInitParam.nativeClassInit();
        HRTSAJoinParam.nativeClassInit();
        HRTSAEncryptionConfig.nativeClassInit();
        HRTSAFrameVideoAnalysis.nativeClassInit();
        HRTSAFrameVideoOption.nativeClassInit();
        HRTSAFrameAudioOption.nativeClassInit();
        HRTSAStreamInfo.nativeClassInit();
        HRTSABandwidthDistribution.nativeClassInit();
        UpNetworkVideoStatics.nativeClassInit();
        DownNetworkVideoStatics.nativeClassInit();
        VideoSendStatics.nativeClassInit();
        VideoRecvStatics.nativeClassInit();
        VideoSendStaticsInfo.nativeClassInit();
        VideoRecvStaticsInfo.nativeClassInit();
        AudioSendStaticsInfo.nativeClassInit();
        AudioRecvStaticsInfo.nativeClassInit();
        HRTSAAudioMaxSpeaker.nativeClassInit();
        HRTSAAudioMaxSpeakerInfo.nativeClassInit();
    }

    /**
     * The comparison starts from the literal, so a null mode gives false rather than throwing;
     * isUnitransMode behaves the same way.
     */
    public static boolean isP2pMode(final String mode) {
        return "p2p".equals(mode);
    }

    public static boolean isUnitransMode(final String mode) {
        return "unitrans".equals(mode);
    }

    /**
     * Maps a mode name to the code used by the transportMode fields: "default" gives 0, "p2p" 1,
     * "unitrans" 2 and any other name -1. So "p2p" matches RTSABase.isDirectTransport and
     * "unitrans" matches isRelayTransport. A switch on a String calls hashCode first, so a null
     * mode throws NullPointerException here, unlike isP2pMode.
     */
    public static int parseTransportMode(final String mode) {
        switch (mode) {
            // Listing default first does not change matching; it is taken only when no case label
            // equals the mode.
            default:
                return -1;
            case "default":
                return 0;
            case "p2p":
                return 1;
            case "unitrans":
                return 2;
        }
    }

    /**
     * 获取创建Engine所需的部分参数
     *
     */
    public static class HRTSACreateParam {
        // 应用ID
        public String appId;
        // 登录的国家和区域，填写“CN”,“PE”,“SG”等
        public String countryCode;
        // 日志存储路径
        public String logPath;
        // 日志级别
        public int logFilter = 0;
        // 日志大小
        public int logSize = 30;
        // 转发模式
        public int relayMode = 0;
        // 是否启用统计上报信息，默认启用
        public boolean enableEventTracking = true;

        static native void nativeClassInit();
    }

    /**
     * 获取初始化引擎所需的必要参数
     *
     */
    public static class HRTSAInitParam {
        // 日志存储路径
        public String logPath;
        // GRS配置文件保存路径
        public String grsPath;
        /**
         * Has no initializer, so it is 0 unless fromBundle finds the key.
         */
        public int maxTotalBandwidth;   // 用于编码的最大总码率
        // 登录的国家和区域，默认"CN"
        public String countryCode = "CN";
        // 日志级别
        public int logFilter = 4;
        // 日志大小
        public int logSize = 100;
        // 传输模式
        public int transportMode = 1;
        // 默认加密模式
        public int cryptionMode = -1;

        /**
         * Every read passes the current field as its fallback, so a missing key keeps the value
         * already set: a bundle with only "logPath" leaves countryCode "CN", logFilter 4, logSize
         * 100 and transportMode 1. A null bundle throws on the first read. Returns this so that
         * construction and reading chain in one expression.
         */
        public HRTSAInitParam fromBundle(final Bundle data) {
            this.countryCode = data.getString("countryCode", this.countryCode);
            this.logPath = data.getString("logPath", this.logPath);
            this.logFilter = data.getInt("logFilter", this.logFilter);
            this.logSize = data.getInt("logSize", this.logSize);
            this.transportMode = data.getInt("transportMode", this.transportMode);
            // RTSABase.joinRoomFromBundle overwrites this value with IHRTSAEngine.basePath right
            // after reading.
            this.grsPath = data.getString("grsPath", this.grsPath);
            this.cryptionMode = data.getInt("cryptionMode", this.cryptionMode);
            this.maxTotalBandwidth = data.getInt("maxTotalBandwidth", this.maxTotalBandwidth);
            return this;
        }

        static native void nativeClassInit();
    }

    /**
     * 获取初始化引擎所需的必要参数
     *
     */
    public static class HRTSAInitConfig {
        // grs配置文件根目录
        public String grsRootPath;
        // ca路径
        public String caFilePath;

        static native void nativeClassInit();
    }

    /**
     * 获取加入房间所需的必要参数
     *
     */
    public static class HRTSAJoinParam {
        // 应用ID
        public String appId;
        // 房间ID
        public String roomId;
        // 用户ID
        public String userId;
        // 用户SDK创建时长
        public long ctime = 0;
        // 用户Token鉴权
        public String token;
        // 指定场景
        public int scenario = 0;

        /**
         * Each id tries the prefixed key, then the plain key, then an empty string, so a bundle
         * holding only "roomId" still fills roomId. Unlike HRTSAInitParam.fromBundle, earlier
         * field values are always replaced, and scenario is not read.
         */
        public HRTSAJoinParam fromBundle(final Bundle data) {
            this.appId = data.getString("rtsaAppId", data.getString("appId", ""));
            this.roomId = data.getString("rtsaRoomId", data.getString("roomId", ""));
            this.userId = data.getString("rtsaUserId", data.getString("userId", ""));
            // getLong with no default yields 0 for a missing key, the same as the field's initial
            // value.
            this.ctime = data.getLong("ctime");
            this.token = data.getString("rtsaToken", data.getString("token", ""));
            return this;
        }

        @Override
        public String toString() {
            // Joins the five fields with commas in declaration order; a field never set prints as
            // "null".
            return this.appId + "," + this.roomId + "," + this.userId + "," + this.ctime + "," + this.token;
        }

        static native void nativeClassInit();
    }

    /**
     * 加密参数
     */
    public static class HRTSAEncryptionConfig {
        public int secFormat;
        public int suiteType;
        public int cryptionMode;
        public byte[] cryptionSec;

        static native void nativeClassInit();
    }

    /**
     * 发送视频帧的扩展信息
     */
    public static class HRTSAFrameVideoAnalysis {
        /// 参考帧时间戳
        public int refFrameTs;
        /// 视频帧所在的层
        public int layerId;

        static native void nativeClassInit();
    }

    /**
     * 本地视频流发送视频帧选项
     */
    public static class HRTSAFrameVideoOption {

        /**
         * Final and created with the option, so it is not null, and callers update its fields in
         * place rather than replacing the object.
         */
        public final HRTSAFrameVideoAnalysis analysisInfo = new HRTSAFrameVideoAnalysis();

        /**
         * A direct buffer, whose memory JNI code can address without a copy; its capacity is fixed
         * at 15 bytes for the option's lifetime.
         */
        public final ByteBuffer metaData = ByteBuffer.allocateDirect(15);

        /// 视频宽高
        public int uiWidth;
        public int uiHeight;

        /// 时间戳
        public long timeSample;

        /// 视频帧类型
        public int frameType;

        {
            // Instance initializers run in textual order after the field initializers above them,
            // so metaData already exists here. BIG_ENDIAN is also a new ByteBuffer's default, so
            // multi-byte puts and gets stay big-endian.
            metaData.order(ByteOrder.BIG_ENDIAN);
        }

        static native void nativeClassInit();
    }

    /**
     * 发送本地音频流选项
     */
    public static class HRTSAFrameAudioOption {
        // 音量
        public int volume;

        static native void nativeClassInit();
    }

    /**
     * 音视频流
     */
    public static class HRTSAStreamInfo {
        public int streamType;    //  数据流类型
        public int bitrate;        //  表示发送或接收的数据流的码率

        static native void nativeClassInit();
    }

    public static class HRTSABandwidthDistribution {
        /**
         * Three slots, all filled at construction, so none is null when the object is new; the
         * array reference itself is final.
         */
        public final HRTSAStreamInfo[] streamInfo = createStreamInfos(3);

        /**
         * Fills every slot with a fresh object; a length of 0 gives an empty array and a negative
         * length throws NegativeArraySizeException.
         */
        static HRTSAStreamInfo[] createStreamInfos(int length) {
            HRTSAStreamInfo[] streamInfos = new HRTSAStreamInfo[length];
            for (int i = 0; i < streamInfos.length; i++) {
                streamInfos[i] = new HRTSAStreamInfo();
            }
            return streamInfos;
        }

        static native void nativeClassInit();
    }

    /**
     * 上行网络质量
     */
    public static class UpNetworkVideoStatics {
        /**
         * Counters start at 0, so an object not yet filled prints all zeros from toString.
         */
        public int avgdelay = 0;
        public long totalByte = 0;
        public int totalPacketNum = 0;
        public int curSendBitRate = 0;
        public int estimateBitRate = 0;
        public int streamNum = 0;

        @Override
        public String toString() {
            // Comma-joined in declaration order: avgdelay 30, totalByte 5000 and the rest 0 give
            // "30,5000,0,0,0,0".
            return avgdelay + "," + totalByte + "," + totalPacketNum + "," + curSendBitRate + "," + estimateBitRate + "," + streamNum;
        }

        static native void nativeClassInit();
    }

    /**
     * 下行网络质量
     */
    public static class DownNetworkVideoStatics {
        public int netState = 0;
        public int lostRate = 0;
        public int longTermLossRate = 0;
        public int avgdelay = 0;
        public int curRecvBitRate = 0;
        public long totalByte = 0;
        public int totalPacketNum = 0;
        public int estimateBitRate = 0;
        public int streamNum = 0;

        /**
         * Carries only delay, receive rate and estimate: avgdelay 40, curRecvBitRate 1200 and
         * estimateBitRate 1500 give "40,1200,1500".
         */
        public String toShortString() {
            return this.avgdelay + "," + this.curRecvBitRate + "," + this.estimateBitRate;
        }

        @Override
        public String toString() {
            // All nine fields in declaration order, netState first and streamNum last.
            return netState + "," + lostRate + "," + longTermLossRate + "," + avgdelay + "," + curRecvBitRate + "," + totalByte + "," + totalPacketNum + "," + estimateBitRate + "," + streamNum;
        }

        static native void nativeClassInit();
    }

    public static class VideoSendStatics {
        public String uid;              // 用户的id
        public int streamType;          // 媒体流的类型
        public int encodeType;          // 视频目前使用的编码类型
        public int frameRate;           // 视频帧率
        public int divideFrameDelay;    // 视频分帧初始延时
        public int estSendBitrate;      // 视频发送速率
        public int intralFrameOriginBitrate; // 视频I帧原始码率
        public int networkBitrate;          // 视频编码后编码帧网络数据流量
        public int mediaBitrate;            // 视频编码后编码帧媒体数据流量

        static native void nativeClassInit();
    }

    // 随onLocalVideoStatsNotify上报
    public static class VideoSendStaticsInfo {
        /**
         * Always three preallocated entries; streamNum is a separate field and does not change the
         * array length.
         */
        public final VideoSendStatics[] sendStatics = createSendStatics(3);
        public int streamNum;

        /**
         * Same fill pattern as createStreamInfos, with each slot a new VideoSendStatics.
         */
        static VideoSendStatics[] createSendStatics(int length) {
            VideoSendStatics[] sendStatics = new VideoSendStatics[length];
            for (int i = 0; i < sendStatics.length; i++) {
                sendStatics[i] = new VideoSendStatics();
            }
            return sendStatics;
        }

        static native void nativeClassInit();
    }

    public static class VideoRecvStatics {
        public String uid;              // 用户的id
        public int streamType;          // 媒体流的类型
        public int frameRate;           // 视频帧率
        public int buildFrameDelay;     // 视频组帧时延
        public int estRecvBitRate;      // 视频接收速率
        public int intralFrameOriginBitrate; // 视频I帧原始码率
        public int networkBitrate;          // 视频编码后编码帧网络数据流量
        public int mediaBitrate;            // 视频编码后编码帧媒体数据流量
        public int dropDeltaFrameNum;   // P帧丢帧数
        public int totalFrozenTime;     // 卡顿总时长

        static native void nativeClassInit();
    }

    // 随onRemoteVideoStatsNotify上报
    public static class VideoRecvStaticsInfo {
        /**
         * Twenty-five preallocated entries; streamNum is kept apart from the array length.
         */
        public final VideoRecvStatics[] recvStatics = createRecvStatics(25);    // 最多25条
        public int streamNum;

        static VideoRecvStatics[] createRecvStatics(int length) {
            VideoRecvStatics[] recvStatics = new VideoRecvStatics[length];
            for (int i = 0; i < recvStatics.length; i++) {
                recvStatics[i] = new VideoRecvStatics();
            }
            return recvStatics;
        }

        static native void nativeClassInit();
    }

    // 音频发送信息
    public static class AudioSendStaticsInfo {
        public int rtt = 0;                 //rtt
        public int pktSent = 0;             //发送的包个数
        public int pktLoss = 0;             //丢包率
        public int sendBiteRate = 0;        //音频发送码率

        @Override
        public String toString() {
            return this.rtt + "," + this.pktSent + "," + this.pktLoss + "," + this.sendBiteRate;
        }

        static native void nativeClassInit();
    }

    // 音频接收信息
    public static class AudioRecvStaticsInfo {
        public int rtt = 0;                 //rtt
        public int pktLoss = 0;             //端到端丢包率
        public int jitter = 0;              //端到端的抖动
        public int pktLostCnt = 0;          //累计丢包个数
        public int pktReceived = 0;         //接收包的个数
        public int recvBiteRate = 0;        //音频接收码率

        /**
         * Puts the receive rate before jitter: rtt 20, recvBiteRate 64 and jitter 5 give
         * "20,64,5", an order that differs from toString.
         */
        public String toShortString() {
            return this.rtt + "," + this.recvBiteRate + "," + this.jitter;
        }

        @Override
        public String toString() {
            // pktReceived comes before pktLostCnt here, the reverse of their declaration order, so
            // anything reading this string follows the order written here, not the field order.
            return this.rtt + "," + this.pktLoss + "," + this.jitter + "," + this.pktReceived + "," + this.pktLostCnt + "," + this.recvBiteRate;
        }

        static native void nativeClassInit();
    }

    public static class HRTSAAudioMaxSpeaker {
        public String userId;
        public int volume;

        static native void nativeClassInit();
    }

    public static class HRTSAAudioMaxSpeakerInfo {

        /**
         * Sixteen preallocated entries; size is a separate field, and the array length stays 16.
         */
        public final HRTSAAudioMaxSpeaker[] speaker = createSpeakers(16);// 长度满足16人即可

        public int size;// 实际数量，最大值不会超过16

        /**
         * Same fill pattern as the other create helpers, so every speaker slot starts as an object
         * with a null userId and volume 0.
         */
        static HRTSAAudioMaxSpeaker[] createSpeakers(int length) {
            HRTSAAudioMaxSpeaker[] speakers = new HRTSAAudioMaxSpeaker[length];
            for (int i = 0; i < speakers.length; i++) {
                speakers[i] = new HRTSAAudioMaxSpeaker();
            }
            return speakers;
        }

        static native void nativeClassInit();
    }
}
