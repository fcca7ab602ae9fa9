package com.cylara.acsdk.widget;

/**
 * Result of a runtime permission request.
 */
public interface PermissionCallback {
    void onGranted(String[] permissions);

    void onDenied(String[] permissions);
}
