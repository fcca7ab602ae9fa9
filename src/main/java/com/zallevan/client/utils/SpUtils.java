/*
 * Keeps an in-memory map from an "ip;port;deviceName" key to a user phone id and mirrors it in
 * SharedPreferences as a JSON array of {address, userPhoneId} objects. init must run first: it
 * sets the preferences handle, drops data stored under the old key and loads the stored array;
 * until then, saves and clears skip storage. addUserPhoneInfo and exit write the map back,
 * clearUserPhoneCache empties both copies, and the getters return fields of the key for a given
 * id. The map is a plain static HashMap shared by every caller.
 */
package com.zallevan.client.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cylara.utils.Log2;
import com.cylara.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import player.client.core.data.LegacyDataCleaner;
import player.client.core.data.StartupInitializer;

/**
 * to save userPhoneId to Sharepreference
 */
public final class SpUtils {

    /**
     * sp的key
     */
    private static String oldPrefsKey = "user_phone_info";
    private static String prefsKey = "user_phone_info_v1";

    /**
     * addUserPhoneInfo removes a user id's old key before adding the new one, so each id has at
     * most one key; the lookups return the first match they find.
     */
    private static Map<String, String> phoneInfoMap = new HashMap<>();

    private static SharedPreferences prefs = null;

    private static void printPhoneInfoMap() {
        for (Map.Entry<String, String> entry : phoneInfoMap.entrySet()) {
            Log2.info("spUtils", "print  key " + entry.getKey()
                    + ", value " + entry.getValue());
        }
    }

    /**
     * add phone info to spUtils,which is used to collect enter phone data
     *
     * @param userId
     * @param srcIp
     * @param srcPort
     * @param deviceName
     */
    public static void addUserPhoneInfo(String userId,
                                        String srcIp,
                                        int srcPort,
                                        String deviceName) {
        // An empty user id, an empty IP or port 0 leaves the map and storage unchanged.
        if (!TextUtils.isEmpty(userId)
                && !TextUtils.isEmpty(srcIp)
                && 0 != srcPort) {
            if (isExistUserId(userId)) {
                String oldSipPort = getAddressByUserId(userId);
                if (!TextUtils.isEmpty(oldSipPort)) {
                    phoneInfoMap.remove(oldSipPort);
                }
            }
            // For example, ("u1", "host1", 5060, "tv") stores key "host1;5060;tv" with value "u1";
            // a null deviceName becomes the text "null".
            phoneInfoMap.put(srcIp + ";" + srcPort + ";" + deviceName,
                    userId);
            // Writes the whole map each time, committing synchronously.
            saveUserPhoneInfo();
            printPhoneInfoMap();
        }
    }

    public static void clearUserPhoneCache() {
        getUserPhoneInfoMap().clear();
        if (null != prefs) {
            // Stores an empty string rather than removing the key, which init then treats as no
            // data.
            prefs.edit().putString(prefsKey, "").commit();
        }
        Log2.info("spUtils", "clearUserPhoneCache");
    }

    public static String decodeString(byte[] b) {
        return StringUtils.offsetBytesToString(b);
    }

    /**
     * save user phone info on exit
     */
    public static void exit() {
        Log2.info("spUtils", " exit");
        saveUserPhoneInfo();
    }

    public static String getBoxId(String userId) {
        for (Map.Entry<String, String> entry : phoneInfoMap.entrySet()) {
            if (!TextUtils.isEmpty(entry.getValue()) && entry.getValue().equals(userId)) {
                String key = entry.getKey();
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                // The -1 limit keeps trailing empty fields, so "host1;5060;" still gives three
                // parts and attrs[2] is "". Without the limit, the array would have only two
                // parts.
                String[] attrs = key.split(";", -1);
                return attrs[2];
            }
        }
        return "";
    }

    public static String getIP(String userId) {
        for (Map.Entry<String, String> entry : phoneInfoMap.entrySet()) {
            if (!TextUtils.isEmpty(entry.getValue()) && entry.getValue().equals(userId)) {
                String key = entry.getKey();
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                // A plain split drops trailing empty fields, which does not affect the first two
                // parts.
                String[] attrs = key.split(";");
                return attrs[0];
            }
        }
        return "";
    }

    public static String getPort(String userId) {
        for (Map.Entry<String, String> entry : phoneInfoMap.entrySet()) {
            if (!TextUtils.isEmpty(entry.getValue()) && entry.getValue().equals(userId)) {
                String key = entry.getKey();
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                String[] attrs = key.split(";");
                return attrs[1];
            }
        }
        return "";
    }


    /**
     * user phone info get
     */
    public static Map<String, String> getUserPhoneInfoMap() {
        // Returns the live map, so a caller's changes affect the lookups but reach storage only on
        // the next save.
        return phoneInfoMap;
    }


    public static void init(Context context) {
        // Clearing first makes a second init reload from storage instead of merging into the
        // current map.
        phoneInfoMap.clear();
        prefs = getPrefs(context);
        try {
            String oldVersionData = prefs.getString(oldPrefsKey, "");
            if (!TextUtils.isEmpty(oldVersionData)) {
                Log2.info("spUtils", " It is old version data ");
                // Legacy data is cleared and the old key removed only when that key holds text; a
                // failure here is printed and loading still goes on.
                LegacyDataCleaner.getInstance().clearLegacyData();
                Log2.info("spUtils", " del KEY_SP_NAME_OLD ");
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(oldPrefsKey);
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String data = prefs.getString(prefsKey, "");
        Log2.info("spUtils", "init " + data);
        if (!TextUtils.isEmpty(data)) {
            try {
                loadLocalData(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        printPhoneInfoMap();
        Log2.info("spUtils", "init end ");
        // Runs after the map has been loaded.
        StartupInitializer.getInstance().init(context);
    }

    /**
     * Needs the full "ip;port;deviceName" key, not just the IP and port.
     */
    public static boolean isExistIpPort(String ipPort) {
        return phoneInfoMap.containsKey(ipPort);
    }

    /**
     * if this userId exist
     */
    public static boolean isExistUserId(String userId) {
        for (Map.Entry<String, String> entry : phoneInfoMap.entrySet()) {
            if (!TextUtils.isEmpty(entry.getValue()) && entry.getValue().equals(userId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * get address by userId
     *
     * @param userId
     */
    private static String getAddressByUserId(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return "";
        }
        for (Map.Entry<String, String> entry : phoneInfoMap.entrySet()) {
            if (!TextUtils.isEmpty(entry.getValue()) && entry.getValue().equals(userId)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * load local userPhoneInfo data
     */
    private static boolean loadLocalData(String data) {
        if (TextUtils.isEmpty(data)) {
            return false;
        }
        try {
            JSONArray jsonArray = new JSONArray(data);
            boolean isOldVersionData = false;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (null != jsonObject) {
                    String srcIpPort = jsonObject.optString("address");
                    String userPhoneId = jsonObject.optString("userPhoneId");
                    if (!TextUtils.isEmpty(srcIpPort)) {
                        // Keys from older storage have fewer than three ';'-separated parts.
                        int srcIpPortLen = srcIpPort.split(";", -1).length;
                        Log2.info("spUtils", "srcIpPort len " + srcIpPortLen);
                        // One such entry stops the loop and makes clearUserPhoneCache wipe the
                        // map, including entries already loaded, and the stored copy.
                        if (3 > srcIpPortLen) {
                            isOldVersionData = true;
                            break;
                        }
                    }
                    // An entry with an empty address is still added, under the empty key, which
                    // the lookups skip.
                    phoneInfoMap.put(srcIpPort, userPhoneId);
                }
            }

            Log2.info("spUtils", "readLocalData isOldVersionData " + isOldVersionData);
            if (isOldVersionData) {
                clearUserPhoneCache();
                return false;
            }
            // The result is false on every path, and init ignores it.
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    //获取Preferences
    private static SharedPreferences getPrefs(Context context) {
        try {
            if (prefs == null) {
                // The preferences file is named after the package; the handle is cached, so
                // contexts passed later are not used.
                prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prefs;
    }

    /**
     * save phone info to local config
     */
    private static void saveUserPhoneInfo() {
        // An empty map is not written, so the stored array stays as it was; clearUserPhoneCache is
        // the path that empties storage.
        if (phoneInfoMap.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            for (Map.Entry<String, String> entry : phoneInfoMap.entrySet()) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    String address = entry.getKey();
                    String userPhoneId = entry.getValue();
                    // Pairs with an empty address or an empty id are left out of the saved array.
                    if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(userPhoneId)) {
                        jsonObject.put("address", address);
                        jsonObject.put("userPhoneId", userPhoneId);
                        jsonArray.put(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Log2.info("spUtils", "saveToSpData  jsonArray  " + jsonArray.toString());
            if (null != prefs) {
                if (!TextUtils.isEmpty(jsonArray.toString())) {
                    prefs.edit().putString(prefsKey, jsonArray.toString()).commit();
                }
            }
        }
    }
}
