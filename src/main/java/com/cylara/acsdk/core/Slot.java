/*
 * Describes one participant slot: identity and auth strings, an admin flag, per-feature permission
 * ints and a permissions bitmask. It can be written to a JSONObject or a comma-joined string.
 * toJson always writes id, admin and permissions, writes string fields only when they are
 * non-empty, and writes userId under both "uid" and "userId". The perm_* fields start at -1 and
 * are not serialized here.
 */
package com.cylara.acsdk.core;

import android.text.TextUtils;

import org.json.JSONObject;

public class Slot {
    public int id;
    public String userId;
    public String userPhoneId;
    public String version;
    public String devType;
    public String traceId;
    public String token;
    public String authFeature;
    public String authArgs;
    public boolean admin;
    public int perm_control = -1;
    public int perm_camera = -1;
    public int perm_microphone = -1;
    public int perm_secureInput = -1;
    public int perm_sensor = -1;
    /**
     * A bitmask. hasBasePermission tests bit 0.
     */
    public int permissions;

    public static native void nativeClassInit();

    public boolean hasBasePermission() {
        // For example, permissions 5 (binary 101) gives true and 4 (binary 100) gives false.
        return ((permissions & (1 << 0)) != 0);
    }

    public JSONObject toJson(JSONObject c) {
        try {
            c.put("id", id);
            // The same userId value goes out under two keys, and both are skipped together when it
            // is null or empty.
            if(!TextUtils.isEmpty(userId)) c.put("uid", userId);
            if(!TextUtils.isEmpty(userId)) c.put("userId", userId);
            if(!TextUtils.isEmpty(userPhoneId)) c.put("userPhoneId", userPhoneId);
            if(!TextUtils.isEmpty(traceId)) c.put("traceId",traceId);
            if(!TextUtils.isEmpty(version)) c.put("version",version);
            if(!TextUtils.isEmpty(devType)) c.put("devType", devType);
            if(!TextUtils.isEmpty(token)) c.put("token",token);
            if(!TextUtils.isEmpty(authFeature)) c.put("authFeature",authFeature);
            if(!TextUtils.isEmpty(authArgs)) c.put("authArgs",authArgs);
            c.put("admin",admin);
            c.put("permissions",permissions);
        } catch(Throwable e) {
            throw sneakyThrow(e);
        }
        return c;
    }

    @Override
    public String toString() {
        // Null strings come out as "null". Values are not escaped, so a comma inside a field makes
        // the parts ambiguous. authArgs and the perm_* fields are not included.
        return new StringBuilder().append(id)
                .append(",").append(userId)
                .append(",").append(userPhoneId)
                .append(",").append(version)
                .append(",").append(devType)
                .append(",").append(token)
                .append(",").append(authFeature)
                .append(",").append(admin)
                .append(",").append(permissions)
                .append(",").append(traceId)
                .toString();
    }

    // rethrows the original exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Rethrows the exception unchanged, because the generic cast is erased at runtime.
        throw (T) thrown;
    }
}
