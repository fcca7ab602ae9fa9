package com.huawei.rtsa;

import android.content.Context;
import android.os.Build;

import com.cylara.utils.Shell;
import com.cylara.utils.FileUtils;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * IHRTSAEngine
 *
 */
public final class IHRTSAEngine {

    /**
     * Static and shared by every engine. It stays "" until extractAssets runs, and
     * RTSABase.joinRoomFromBundle passes it on as the GRS path.
     */
    public static String basePath = "";
    // 创建Cpp IHRTSAEngine的地址
    private long mNativeHandle;

    /**
     * True on API level 25 (N_MR1) and above.
     */
    public static boolean isSdkSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    }

    /**
     * 复制rtsa.tar并且解压
     *
     * @param context  上下文
     * @param basePath 基本路径
     */
    public static void extractAssets(Context context, String basePath) {
        // 补全末尾的"/"
        IHRTSAEngine.basePath = (basePath.endsWith("/") || basePath.endsWith("\\")) ? basePath : basePath + "/";
        // basePath is stored before this check, so it is updated even when a null context skips
        // extraction. A null basePath argument throws NullPointerException on the line above.
        if (context == null || IHRTSAEngine.basePath.isEmpty()) return;
        // Order matters: the archive is copied into basePath, unpacked there with tar, and then
        // deleted. The result of the delete is ignored.
        File tarDestFile = new File(IHRTSAEngine.basePath, "rtsa.tar");
        FileUtils.copyAssetsFile(context, "rtsa.tar", IHRTSAEngine.basePath);
        Shell.create().execScript("tar -xvf " + tarDestFile.getAbsolutePath() + " -C " + IHRTSAEngine.basePath);
        tarDestFile.delete();
    }

    /**
     * 创建IHRTSAEngine的C++对象
     *
     * @param createParam 创建参数
     * @param event       事件
     * @return {@code long}
     */
    public static native long createHRTSAEngine(HRTSAEngineParam.HRTSACreateParam createParam, IHRTSAEventHandler event);

    /**
     * 本机类初始化
     */
    public static native void nativeClassInit();


    public native int setInitConfig(HRTSAEngineParam.HRTSAInitConfig initConfig);


    /**
     * 设置加密参数
     *
     * @param encryptionConfig 加密配置
     * @return int
     */
    public native int setEncryption(HRTSAEngineParam.HRTSAEncryptionConfig encryptionConfig);


    /**
     * 加入房间
     *
     * @param joinParam 加入参数
     * @return int
     */
    public native int joinRoom(HRTSAEngineParam.HRTSAJoinParam joinParam);


    /**
     * 销毁
     *
     * @return int
     */
    public native int destory();

    /**
     * 开启本地视频流
     *
     * @return int
     */
    public native int startLocalVideoStream(int streamType);

    /**
     * 停止本地视频流
     *
     * @return int
     */
    public native int stopLocalVideoStream(int streamType);

    /**
     * 开启本地音频流
     *
     * @return int
     */
    public native int startLocalAudioStream();

    /**
     * 停止本地音频流
     *
     * @return int
     */
    public native int stopLocalAudioStream();

    /**
     * 开启指定用户视频流
     *
     * @param userId 用户id
     * @return int
     */
    public native int startRemoteVideoStream(String userId, int streamType);

    /**
     * 停止指定用户视频流
     *
     * @param userId 用户id
     * @return int
     */
    public native int stopRemoteVideoStream(String userId, int streamType);

    /**
     * 开启指定用户的音频流
     *
     * @param userId userId
     * @return {@code int}
     */
    public native int startRemoteAudioStream(String userId);

    /**
     * 停止指定用户的音频流
     *
     * @param userId userId
     * @return {@code int}
     */
    public native int stopRemoteAudioStream(String userId);

    /**
     * 离开房间
     *
     * @return int
     */
    public native int leaveRoom();

    /**
     * 发送视频帧数据
     *
     * @return int
     */
    public native int sendVideoFrameData(int frameFormat, ByteBuffer buffer, HRTSAEngineParam.HRTSAFrameVideoOption frameOption);

    /**
     * 发送音频帧数据
     *
     * @return int
     */
    public native int sendAudioFrameData(ByteBuffer buffer, HRTSAEngineParam.HRTSAFrameAudioOption frameOption);

    /**
     * 请求关键帧
     *
     * @param userId 用户id
     * @return int
     */
    public native int requestKeyFrame(String userId, int streamType);


}
