package com.sq.sdk.zennorio;

import com.zallevan.client.api.CloudAppEnv;

/**
 * The parameters of CloudSdk.init, made by its Builder. What the Builder does not set keeps its
 * default: 0, false or null.
 */
public class SdkConfig {
    private final CloudAppEnv appEnv;
    private boolean support265;
    private boolean enableLog;
    private CloudType cloudType;
    private ISdkInitListener sdkInitListener;
    private String businessChannelCode;
    private String liveRoomId;
    private int encoderType;
    private boolean enableStretch;
    private boolean multiplexing;
    private boolean permissionCheck;
    private boolean usePoolAPI;

    private SdkConfig(CloudAppEnv appEnv) {
        this.appEnv = appEnv;
    }

    public static class Builder {
        private final SdkConfig config;

        public Builder(CloudAppEnv env) {
            config = new SdkConfig(env);
        }

        public Builder setSupportH265(boolean support) {
            config.support265 = support;
            return this;
        }

        public Builder setEnableLog(boolean enable) {
            config.enableLog = enable;
            return this;
        }

        public Builder setCloudType(CloudType type) {
            config.cloudType = type;
            return this;
        }

        /** The listener that hears init's answer and the messages outside a session. */
        public Builder setSdkInitListener(ISdkInitListener listener) {
            config.sdkInitListener = listener;
            return this;
        }

        public SdkConfig create() {
            return config;
        }
    }

    public CloudAppEnv getAppEnv() {
        return appEnv;
    }

    public boolean isSupport265() {
        return support265;
    }

    public boolean isEnableLog() {
        return enableLog;
    }

    public CloudType getCloudType() {
        return cloudType;
    }

    public ISdkInitListener getSdkInitListener() {
        return sdkInitListener;
    }

    public String getBusinessChannelCode() {
        return businessChannelCode;
    }

    public String getLiveRoomId() {
        return liveRoomId;
    }

    public int getEncoderType() {
        return encoderType;
    }

    public boolean isEnableStretch() {
        return enableStretch;
    }

    public boolean isMultiplexing() {
        return multiplexing;
    }

    public boolean isPermissionCheck() {
        return permissionCheck;
    }

    public boolean isUsePoolAPI() {
        return usePoolAPI;
    }
}
