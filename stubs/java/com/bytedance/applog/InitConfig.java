package com.bytedance.applog;

/** Stand-in for the attribution analytics SDK's init settings (not served); the settings are dropped. */
public class InitConfig {

    public InitConfig(String appId, String channel) {
    }

    public void setUriConfig(int config) {
    }

    public void setEnablePlay(boolean enable) {
    }
}
