package com.sq.sdk.zennorio;

import android.graphics.Bitmap;

import java.util.List;

/**
 * The parameters of one session (start, join or share), made by its Builder. What the Builder
 * does not set keeps its default: 0, false or null.
 */
public class StartConfig {
    private final String uToken;
    private final String uKey;
    private final String pkgName;
    private String userId;
    private String userPhoneId;
    private String gameConfig;
    private String screenShotUrl;
    private String transportMode;
    private String sharedToken;
    private int keepingTime;
    private int idleTime;
    private int devicePosition;
    private int orientation;
    private int uploadAppBandwidth;
    private int protocol;
    private int screenshotInterval;
    private int deviceSize;
    private int[] screenShotWH;
    private FrameAspectType frameAspectType;
    private ICloudSdkListener listener;
    private List<String> deviceNameList;
    private Bitmap phoneTaskWinDefaultScreenshot;
    private LoadingUIConfig loadingUIConfig;
    private FloatUIConfig floatUIConfig;
    private boolean queue;
    private boolean joinUseLivePlayUI;
    private boolean useDefaultUI;
    private boolean switchCloudPhone;
    private boolean spiltMultiTaskWindow;
    private boolean doubleClickOpenFloatMenu;
    private boolean enableFloatButtonRTTMs;
    private boolean disableTphdAuthCtrlInSdk;
    private boolean enableAutoRefreshToken;
    private boolean enableUploadAppTest;
    private boolean openSysBarInDefault;

    private StartConfig(String uToken, String uKey, String pkgName) {
        this.uToken = uToken;
        this.uKey = uKey;
        this.pkgName = pkgName;
    }

    public static class Builder {
        private final StartConfig config;

        public Builder(String token, String secretKey) {
            this(token, secretKey, null);
        }

        public Builder(String token, String secretKey, String pkgName) {
            config = new StartConfig(token, secretKey, pkgName);
        }

        public Builder setUserId(String userId) {
            config.userId = userId;
            return this;
        }

        public Builder setUserPhoneId(String userPhoneId) {
            config.userPhoneId = userPhoneId;
            return this;
        }

        public Builder setListener(ICloudSdkListener listener) {
            config.listener = listener;
            return this;
        }

        public Builder setQueue(boolean queue) {
            config.queue = queue;
            return this;
        }

        public Builder setJoinLivePlayerUI(boolean live) {
            config.joinUseLivePlayUI = live;
            return this;
        }

        public Builder customizeFloatUiConfig(FloatUIConfig floatUIConfig) {
            config.floatUIConfig = floatUIConfig;
            return this;
        }

        public Builder setGameConfig(String gameConfig) {
            config.gameConfig = gameConfig;
            return this;
        }

        public Builder setScreenShotUrl(String screenShotUrl) {
            config.screenShotUrl = screenShotUrl;
            return this;
        }

        public Builder setTransportMode(String transportMode) {
            config.transportMode = transportMode;
            return this;
        }

        public Builder setSharedToken(String sharedToken) {
            config.sharedToken = sharedToken;
            return this;
        }

        public Builder setKeepingTime(int keepingTime) {
            config.keepingTime = keepingTime;
            return this;
        }

        public Builder setIdleTime(int idleTime) {
            config.idleTime = idleTime;
            return this;
        }

        public Builder setDevicePosition(int devicePosition) {
            config.devicePosition = devicePosition;
            return this;
        }

        public Builder setOrientation(int orientation) {
            config.orientation = orientation;
            return this;
        }

        public Builder setUploadAppBandwidth(int uploadAppBandwidth) {
            config.uploadAppBandwidth = uploadAppBandwidth;
            return this;
        }

        public Builder setProtocol(int protocol) {
            config.protocol = protocol;
            return this;
        }

        public Builder setScreenshotInterval(int screenshotInterval) {
            config.screenshotInterval = screenshotInterval;
            return this;
        }

        public Builder setDeviceSize(int deviceSize) {
            config.deviceSize = deviceSize;
            return this;
        }

        public Builder setScreenShotWH(int[] screenShotWH) {
            config.screenShotWH = screenShotWH;
            return this;
        }

        public Builder setFrameAspectType(FrameAspectType frameAspectType) {
            config.frameAspectType = frameAspectType;
            return this;
        }

        public Builder setDeviceNameList(List<String> deviceNameList) {
            config.deviceNameList = deviceNameList;
            return this;
        }

        public Builder setPhoneTaskWinDefaultScreenshot(Bitmap phoneTaskWinDefaultScreenshot) {
            config.phoneTaskWinDefaultScreenshot = phoneTaskWinDefaultScreenshot;
            return this;
        }

        public Builder customizeLoadingUiConfig(LoadingUIConfig loadingUIConfig) {
            config.loadingUIConfig = loadingUIConfig;
            return this;
        }

        public Builder setUseDefaultUI(boolean useDefaultUI) {
            config.useDefaultUI = useDefaultUI;
            return this;
        }

        public Builder setSwitchCloudPhone(boolean switchCloudPhone) {
            config.switchCloudPhone = switchCloudPhone;
            return this;
        }

        public Builder setSpiltMultiTaskWindow(boolean spiltMultiTaskWindow) {
            config.spiltMultiTaskWindow = spiltMultiTaskWindow;
            return this;
        }

        public Builder setDoubleClickOpenFloatMenu(boolean doubleClickOpenFloatMenu) {
            config.doubleClickOpenFloatMenu = doubleClickOpenFloatMenu;
            return this;
        }

        public Builder setEnableFloatButtonRTTMs(boolean enableFloatButtonRTTMs) {
            config.enableFloatButtonRTTMs = enableFloatButtonRTTMs;
            return this;
        }

        public Builder setDisableTphdAuthCtrlInSdk(boolean disableTphdAuthCtrlInSdk) {
            config.disableTphdAuthCtrlInSdk = disableTphdAuthCtrlInSdk;
            return this;
        }

        public Builder setEnableAutoRefreshToken(boolean enableAutoRefreshToken) {
            config.enableAutoRefreshToken = enableAutoRefreshToken;
            return this;
        }

        public Builder setEnableUploadAppTest(boolean enableUploadAppTest) {
            config.enableUploadAppTest = enableUploadAppTest;
            return this;
        }

        public Builder setOpenSysBarInDefault(boolean openSysBarInDefault) {
            config.openSysBarInDefault = openSysBarInDefault;
            return this;
        }

        public StartConfig create() {
            return config;
        }
    }

    public String getuToken() {
        return uToken;
    }

    /** The token the session was configured with. */
    public String getOriginalToken() {
        return uToken;
    }

    public String getuKey() {
        return uKey;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserPhoneId() {
        return userPhoneId;
    }

    public String getGameConfig() {
        return gameConfig;
    }

    public String getScreenShotUrl() {
        return screenShotUrl;
    }

    public String getTransportMode() {
        return transportMode;
    }

    public String getSharedToken() {
        return sharedToken;
    }

    public int getKeepingTime() {
        return keepingTime;
    }

    public int getIdleTime() {
        return idleTime;
    }

    public int getDevicePosition() {
        return devicePosition;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getUploadAppBandwidth() {
        return uploadAppBandwidth;
    }

    public int getProtocol() {
        return protocol;
    }

    public int getScreenshotInterval() {
        return screenshotInterval;
    }

    public int getDeviceSize() {
        return deviceSize;
    }

    public int[] getScreenShotWH() {
        return screenShotWH;
    }

    public FrameAspectType getFrameAspectType() {
        return frameAspectType;
    }

    public ICloudSdkListener getListener() {
        return listener;
    }

    public List<String> getDeviceNameList() {
        return deviceNameList;
    }

    public Bitmap getPhoneTaskWinDefaultScreenshot() {
        return phoneTaskWinDefaultScreenshot;
    }

    public LoadingUIConfig getLoadingUIConfig() {
        return loadingUIConfig;
    }

    public FloatUIConfig getFloatUIConfig() {
        return floatUIConfig;
    }

    public boolean isQueue() {
        return queue;
    }

    public boolean isJoinUseLivePlayUI() {
        return joinUseLivePlayUI;
    }

    public boolean isUseDefaultUI() {
        return useDefaultUI;
    }

    public boolean isSwitchCloudPhone() {
        return switchCloudPhone;
    }

    public boolean getSpiltMultiTaskWindow() {
        return spiltMultiTaskWindow;
    }

    public boolean isDoubleClickOpenFloatMenu() {
        return doubleClickOpenFloatMenu;
    }

    public boolean isEnableFloatButtonRTTMs() {
        return enableFloatButtonRTTMs;
    }

    public boolean isDisableTphdAuthCtrlInSdk() {
        return disableTphdAuthCtrlInSdk;
    }

    public boolean isEnableAuoRefreshToken() {
        return enableAutoRefreshToken;
    }

    public boolean isEnableUploadAppTest() {
        return enableUploadAppTest;
    }

    public boolean isOpenSysBarInDefault() {
        return openSysBarInDefault;
    }
}
