/*
 * Immutable holder for one cloud phone's user-phone id, set once in the constructor.
 */
package rendavik.cs.com.rendavik.cloudphone.bean;

/**
 * 云手机设备
 */
public class DeviceBean {
    private String userPhoneId;

    public DeviceBean(String userPhoneId) {
        this.userPhoneId = userPhoneId;
    }

    public String getUserPhoneId() {
        return userPhoneId;
    }
}
