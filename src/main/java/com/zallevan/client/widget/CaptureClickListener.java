package com.zallevan.client.widget;

import android.view.View;

import com.zallevan.client.api.CloudAppClient;

/**
 * Asks the cloud phone for a screenshot with the default parameters.
 */
class CaptureClickListener implements View.OnClickListener {

    CaptureClickListener(HorizontalControlLayout layout) {
    }

    @Override
    public void onClick(View view) {
        CloudAppClient.requestCaptureScreenshot(null, new CaptureScreenshotListener(this));
    }
}
