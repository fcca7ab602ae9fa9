package com.zallevan.client.player;

import com.cylara.utils.Log2;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screenshot channels to the user's cloud phones, one WebSocket per userPhoneId at
 * wss://address:aport/screenshot. Each binary frame is a PNG of the phone's screen; it is saved to
 * the device's screenshotPath and reported as "userPhoneId,path" (message 30012).
 */
public final class ScreenshotHub {
    private static final String TAG = "ScreenshotHub";
    private static final ScreenshotHub INSTANCE = new ScreenshotHub();
    /**
     * Devices from the last connect, kept while their channels are stopped so startAsync can
     * reopen them.
     */
    private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    final Map<String, ScreenshotChannel> channels = new ConcurrentHashMap<>();
    private JSONObject params = new JSONObject();
    private int interval;

    public static ScreenshotHub getInstance() {
        return INSTANCE;
    }

    /**
     * json carries userId, token, compressRatio, quality and the devices array; interval is the
     * number of seconds between two screenshots. Each device is connected anew: an open channel of
     * it is closed first.
     */
    public void sendJson(JSONObject json, int interval) {
        this.params = json;
        this.interval = interval;
        JSONArray array = json.optJSONArray("devices");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject device = array.optJSONObject(i);
            disconnectDevice(device.optString("userPhoneId"));
            devices.put(device.optString("userPhoneId"), device);
            open(device);
        }
    }

    private void open(JSONObject device) {
        String userPhoneId = device.optString("userPhoneId");
        ScreenshotChannel channel = channels.get(userPhoneId);
        if (channel != null && channel.isConnected()) {
            return;
        }
        channel = new ScreenshotChannel(this, userPhoneId, device.optString("screenshotPath"));
        channels.put(userPhoneId, channel);
        Map<String, String> query = new HashMap<>();
        query.put("userId", params.optString("userId"));
        query.put("token", params.optString("token"));
        query.put("deviceId", device.optString("deviceId"));
        query.put("compressRatio", params.optString("compressRatio"));
        query.put("quality", params.optString("quality"));
        query.put("interval", String.valueOf(interval));
        Log2.info(TAG, "connect " + userPhoneId);
        channel.connect(String.format("wss://%s:%s/screenshot", device.optString("address"), device.optString("aport")), query);
    }

    public boolean isActive() {
        for (ScreenshotChannel channel : channels.values()) {
            if (channel.isConnected()) {
                return true;
            }
        }
        return false;
    }

    public boolean containsDevice(String userPhoneId) {
        ScreenshotChannel channel = channels.get(userPhoneId);
        return channel != null && channel.isConnected();
    }

    public void disconnectDevice(String userPhoneId) {
        devices.remove(userPhoneId);
        ScreenshotChannel channel = channels.remove(userPhoneId);
        if (channel != null) {
            channel.closeSocket(0);
        }
    }

    /**
     * Closes every channel but keeps the devices, as a launch does while the stream is shown.
     */
    public void stopKeepDevices() {
        for (String userPhoneId : channels.keySet()) {
            channels.remove(userPhoneId).closeSocket(0);
        }
    }

    public void stopAsync() {
        stopKeepDevices();
        devices.clear();
    }

    public void startAsync() {
        for (JSONObject device : devices.values()) {
            open(device);
        }
    }

    /**
     * type 1 asks for a screenshot only, 0 passes the message on to the phone.
     */
    public void sendDeviceMessage(int type, String message) {
        for (ScreenshotChannel channel : channels.values()) {
            try {
                channel.send(new JSONObject().put("type", type).put("message", message).toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
