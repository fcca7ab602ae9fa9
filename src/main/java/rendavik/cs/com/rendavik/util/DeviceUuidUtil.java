/*
 * Gives each installation one random identifier. The first getDeviceUuid call creates a UUID and
 * stores it under the preference key device_uuid, and later calls read that value back.
 * getInstance keeps one shared object that holds the application context.
 */
package rendavik.cs.com.rendavik.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

/**
 * 设备UUID：首次生成后保存，同一安装内不变
 */
public class DeviceUuidUtil {

    private static DeviceUuidUtil instance;
    private final Context context;

    private DeviceUuidUtil(Context context) {
        // The application context is kept so the shared object does not hold on to the Activity or
        // Service that first asked for it.
        this.context = context.getApplicationContext();
    }

    public static synchronized DeviceUuidUtil getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceUuidUtil(context);
        }
        return instance;
    }

    public synchronized String getDeviceUuid() {
        String uuid = (String) SharedPreferenceUtil.getPreference(context, "device_uuid", "");
        // An empty stored value, as on first run, is replaced by a fresh UUID and saved. The
        // method is synchronized, so two threads sharing the instance cannot store two different
        // ids.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            SharedPreferenceUtil.savePreference(context, "device_uuid", uuid);
        }
        return uuid;
    }
}
