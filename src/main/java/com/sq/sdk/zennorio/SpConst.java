/*
 * Persists per-device UI settings and a generated user id in one SharedPreferences file named
 * after the app package, and holds the live room id. Each setting key is a fixed prefix plus the
 * userPhoneId, so settings for different devices stay apart. The int getters return -1, and the
 * mute getter returns false, when the id is empty, the key is absent or an error occurs. The
 * preferences instance is cached on first use, so later calls reuse the file opened through the
 * first context.
 */
package com.sq.sdk.zennorio;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.util.Random;

import org.json.JSONObject;

public final class SpConst {
    /**
     * Preference key under which the generated user id is stored.
     */
    private final static String cloud_uid = "sqcloud_uid";
    protected final static String nav_bar_state = "sq_nav_bar_state_";
    protected final static String resolution_state = "sq_resolution_state_";
    protected final static String phone_mute_state = "sq_phone_mute_state_";
    protected final static String phone_profile_sel_state = "sq_phone_profile_sel_state_";



    /**
     * Default live room id; initSpConfig or initLiveIMConfig replace it when given a non-empty
     * name.
     */
    private static String sDefaultLiveRoomId = "sqcloudlive20221103";
    /**
     * Holds this fixed text until randomUserId runs; after that it is the stored or newly
     * generated numeric id.
     */
    protected static String sRandomUserId = "sqcloudphone";
    private static SharedPreferences mSharedPreferences;

    /**
     * Reuses a stored id if one exists. Otherwise it draws a number from a Random seeded with the
     * current time, takes its absolute value and commits it, so the same id comes back on later
     * launches.
     */
    private static void randomUserId(Context context) {
        try {
            SharedPreferences sp = getSharedPreferences(context);
            sRandomUserId = sp.getString(cloud_uid, null);
            if (sRandomUserId == null) {
                Random random = new Random(System.currentTimeMillis());
                sRandomUserId = "" + Math.abs(random.nextInt());
                // commit writes synchronously, so the id is saved before this method returns.
                sp.edit().putString(cloud_uid, sRandomUserId).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before sRandomUserId is read; an empty roomId keeps the current room id.
     */
    protected static void initSpConfig(Context context, String roomId){
        Log.i("Config","initSpConfig roomId "+roomId);
        randomUserId(context);
        if(!TextUtils.isEmpty(roomId)){
            sDefaultLiveRoomId = roomId;
        }
    }

    public static String getLiveRoomConfig(){
        return sDefaultLiveRoomId;
    }

    /**
     * Reads cloudlive.json from a fixed external-storage path. A non-empty liveRoomName replaces
     * the room id even when false is returned. Returns true only when the file parses and its tid
     * is nonzero; a missing tid counts as 0.
     */
    protected static boolean initLiveIMConfig(){
        try {
            File file = new File("/sdcard/qcom/live", "cloudlive.json");
            JSONObject jObj = Utils.readJson(file);
            if (null != jObj) {
                Log.i("Config"," initLiveIMConfig success  "+jObj.toString());
                String roomId = jObj.optString("liveRoomName");
                if(!TextUtils.isEmpty(roomId)){
                    sDefaultLiveRoomId = roomId;
                }
                int tid = jObj.optInt("tid");
                if(tid !=0){
                    Log.d("Config","has cfg tid");
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("Config","initLiveIMConfig roomId =  "+sDefaultLiveRoomId);
        return false;
    }


    /**
     * Lazily creates and caches the private preferences named by the package. If creation throws,
     * null is returned, and the callers' catch blocks turn that into their defaults.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        try {
            if (null == mSharedPreferences) {
                mSharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mSharedPreferences;
    }

    public static int getUserNavigatorBarState(Context context, String userPhoneId) {
        try {
            // Example: userPhoneId "42" reads key "sq_nav_bar_state_42"; -1 means nothing was
            // saved.
            if (TextUtils.isEmpty(userPhoneId)) return -1;
            final SharedPreferences sp = getSharedPreferences(context);
            int state = sp.getInt(nav_bar_state + userPhoneId, -1);
            Log.i("SpConst", "getUserNavigatorBarState " + userPhoneId + " ," + state);
            return state;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static void putUserNavBarState(Context context, String userPhoneId, int state) {
        try {
            // An empty id writes nothing; the same guard appears in every put method.
            if (TextUtils.isEmpty(userPhoneId)) return;
            Log.i("SpConst", "putUserNavBarState " + userPhoneId + " ," + state);
            final SharedPreferences sp = getSharedPreferences(context);
            // commit writes synchronously, so a get right after this sees the new state.
            sp.edit().putInt(nav_bar_state + userPhoneId, state).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void putSetResolutionState(Context context, String userPhoneId, int state) {
        try {
            if (TextUtils.isEmpty(userPhoneId)) return;
            Log.i("SpConst", "putSetResolutionState " + userPhoneId + " ," + state);
            final SharedPreferences sp = getSharedPreferences(context);
            sp.edit().putInt(resolution_state + userPhoneId, state).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getResolutionState(Context context, String userPhoneId) {
        try {
            if (TextUtils.isEmpty(userPhoneId)) return -1;
            final SharedPreferences sp = getSharedPreferences(context);
            int state = sp.getInt(resolution_state + userPhoneId, -1);
            Log.i("SpConst", "getResolutionState " + userPhoneId + " ," + state);
            return state;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Unlike the int getters, the default here is false (not muted) for an empty id, a missing key
     * or an error.
     */
    public static boolean getCloudPhoneMuteState(Context context, String userPhoneId) {
        boolean muteState = false;
        try {
            if (TextUtils.isEmpty(userPhoneId)) return muteState;
            final SharedPreferences sp = getSharedPreferences(context);
            muteState = sp.getBoolean(phone_mute_state + userPhoneId, false);
            Log.i("SpConst", "getCloudPhoneMuteState " + userPhoneId + " ," + muteState);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return muteState;
    }

    public static void putCloudPhoneMuteState(Context context, String userPhoneId, boolean state) {
        try {
            if (TextUtils.isEmpty(userPhoneId)) return ;
            Log.i("SpConst", "putCloudPhoneMuteState " + userPhoneId + " ," + state);
            final SharedPreferences sp = getSharedPreferences(context);
            sp.edit().putBoolean(phone_mute_state + userPhoneId, state).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * -1 means no profile selection has been saved for this device.
     */
    public static int getCloudPhoneProfileSelState(Context context, String userPhoneId) {
        try {
            if (TextUtils.isEmpty(userPhoneId)) return -1;
            final SharedPreferences sp = getSharedPreferences(context);
            int state = sp.getInt(phone_profile_sel_state + userPhoneId, -1);
            Log.i("SpConst", "getCloudPhoneProfileSelState " + userPhoneId + " ," + state);
            return state;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static void putCloudPhoneProfileSelState(Context context, String userPhoneId, int state) {
        try {
            if (TextUtils.isEmpty(userPhoneId)) return;
            Log.i("SpConst", "putCloudPhoneProfileSelState " + userPhoneId + " ," + state);
            final SharedPreferences sp = getSharedPreferences(context);
            sp.edit().putInt(phone_profile_sel_state + userPhoneId, state).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
