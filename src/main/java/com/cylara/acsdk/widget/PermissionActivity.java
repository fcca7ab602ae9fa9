package com.cylara.acsdk.widget;

import android.app.Activity;
import android.os.Bundle;

/**
 * Window-less screen that asks for the permissions PermissionHelper passes and hands the result
 * back to it.
 */
public final class PermissionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(getIntent().getStringArrayExtra("permissions"), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.onResult(permissions, grantResults);
        finish();
    }
}
