/*
 * Sends AcsConfigEx the device's local IP and the result of HttpHelper.fetchIpAddress(3000).
 */
package ixdevia.ixdevia.control.extend;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.utils.DeviceHelper;
import com.cylara.utils.HttpHelper;

class ConfigLoadTask implements Runnable {

    @Override
    public void run() {
        AcsConfigEx.setAddresses(new String[]{DeviceHelper.getLocalIp(), HttpHelper.fetchIpAddress(3000)});
    }

}
