/*
 * Request callback held by a CaptureClickListener for a screenshot request. On success it logs the
 * reply and starts polling for the screenshot URL with a CaptureUrlListener chained to this
 * instance. On error it only logs.
 */
package com.zallevan.client.widget;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.IRequestListener;
import com.cylara.utils.Log2;

class CaptureScreenshotListener implements IRequestListener{


    final CaptureClickListener outer;

    CaptureScreenshotListener(CaptureClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onSuccess(String s) {
        Log2.info("HorizontalControlLayout","requestCaptureScreenshot success  "+s);
        // 截图请求成功后，轮询获取截图地址
        CloudAppClient.pollingGetCaptureScreenshotUrl(new CaptureUrlListener(this));
    }

    @Override
    public void onError(String s) {
        Log2.info("HorizontalControlLayout","requestCaptureScreenshot failed "+s);
    }
}
