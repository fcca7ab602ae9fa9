package com.sq.sdk.zennorio.base;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the SDK's screens: each one is tracked in ActivityCollector while it exists.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCollector.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityCollector.removeActivity(this);
    }
}
