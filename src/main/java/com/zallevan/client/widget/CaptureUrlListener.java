/*
 * Last callback in the screenshot chain: it receives the result of polling for the screenshot URL
 * and only logs success or failure. The reference to the preceding CaptureScreenshotListener is
 * stored but not read here.
 */
package com.zallevan.client.widget;

import com.zallevan.client.api.IRequestListener;
import com.cylara.utils.Log2;

class CaptureUrlListener implements IRequestListener{


    final CaptureScreenshotListener outer;

    CaptureUrlListener(CaptureScreenshotListener outer) {
        this.outer = outer;
    }

    @Override
    public void onSuccess(String s) {
        Log2.info("HorizontalControlLayout","pollingGetCaptureScreenshotUrl success  "+s);
    }

    @Override
    public void onError(String s) {
        Log2.info("HorizontalControlLayout","pollingGetCaptureScreenshotUrl failed  "+s);
    }
}
