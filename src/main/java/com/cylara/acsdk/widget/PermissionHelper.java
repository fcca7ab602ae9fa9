package com.cylara.acsdk.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions for callers that hold no activity: a request that is not granted yet is
 * made by PermissionActivity, whose result reaches the callback. One request at a time.
 */
public final class PermissionHelper {
    private static PermissionCallback pending;

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    public static void requestPermissions(Context context, PermissionCallback callback, String... permissions) {
        if (hasPermissions(context, permissions)) {
            callback.onGranted(permissions);
            return;
        }
        pending = callback;
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra("permissions", permissions);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * All granted reaches onGranted with every permission, else onDenied with the refused ones.
     */
    static void onResult(String[] permissions, int[] results) {
        PermissionCallback callback = pending;
        pending = null;
        if (callback == null)
            return;
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (i >= results.length || results[i] != PackageManager.PERMISSION_GRANTED)
                denied.add(permissions[i]);
        }
        if (denied.isEmpty())
            callback.onGranted(permissions);
        else
            callback.onDenied(denied.toArray(new String[0]));
    }
}
