/*
 * Exposes getPayUrl to page script, which opens the given payment URL in WebViewActivity through
 * the "url" extra that activity reads in onCreate.
 */
package rendavik.cs.com.rendavik.app;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class CSQQPay {

    private Activity activity;

    public CSQQPay(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void getPayUrl(String payUrl){

        Log.e("tag","wwwpayUrl:"+payUrl);
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url",payUrl);
        activity.startActivity(intent);


    }

}
