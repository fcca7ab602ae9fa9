/*
 * Shows the user agreement page in a WebView inside a dialog and sends the user to MainActivity
 * whichever button is tapped, storing the choice in shared preferences. The BaseDialog hooks split
 * the work: loadLayout sets the layout, findViewById binds the views, processLogic loads the page
 * with its JavaScript bridges, and setListener wires both buttons to onClick. Links that leave the
 * agreement host are handed to other apps. The back key is swallowed, so the dialog closes through
 * a button tap.
 */
package rendavik.cs.com.rendavik.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import rendavik.cs.com.rendavik.MainActivity;
import rendavik.cs.com.rendavik.R;
import rendavik.cs.com.rendavik.app.CSDownloadGame;
import rendavik.cs.com.rendavik.app.CSQQPay;
import rendavik.cs.com.rendavik.app.CopyCard;
import rendavik.cs.com.rendavik.app.JSUtils;
import rendavik.cs.com.rendavik.util.BaseDialog;
import rendavik.cs.com.rendavik.util.SharedPreferenceUtil;
import rendavik.cs.com.rendavik.util.WebViewUtils;

/**
 * 显示用户协议dialog
 */

public class CSAgreementDialog extends BaseDialog {

    private Activity mActivity;
    private WebView webView;
    private TextView agree;
    private TextView disagree;
    /**
     * @param context 上下文
     */
    public CSAgreementDialog(Activity context) {
        super(context, 1f);
        this.mActivity = context;
    }

    @Override
    protected void findViewById() {
        webView = findViewById(R.id.webview);
        agree = findViewById(R.id.tv_agree);
        disagree = findViewById(R.id.tv_disagree);
    }

    @Override
    protected void processLogic() {
        WebViewUtils.getInstance().webviewSetting(webView,mActivity);
        // The timestamp query makes each opening request a different URL; its host is kept so
        // in-WebView navigation can be limited to it.
        String url = "https://portal.example/tg/game_box_agree.html?timestamp=" + System.currentTimeMillis();
        final String agreementHost = Uri.parse(url).getHost();
        webView.loadUrl(url);
        // Four objects are exposed to page scripts under the names AndroidUtils, PrtScFun, QQPay
        // and DownloadGame; pages loaded later in this WebView see the same bridges.
        webView.addJavascriptInterface(new JSUtils(mActivity, webView, ""), "AndroidUtils");
        webView.addJavascriptInterface(new CopyCard(mActivity), "PrtScFun");
        webView.addJavascriptInterface(new CSQQPay(mActivity), "QQPay");
        //下载
        webView.addJavascriptInterface(new CSDownloadGame(mActivity), "DownloadGame");

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // Only https links on the agreement's own host load in the WebView. A link to an
                // http page or another host goes out through ACTION_VIEW, and returning true stops
                // the WebView from loading it. If no app can handle the link, it is dropped after
                // the stack trace.
                if ("https".equalsIgnoreCase(uri.getScheme())
                        && agreementHost != null
                        && agreementHost.equalsIgnoreCase(uri.getHost())) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                try {
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

    }

    @Override
    protected void setListener() {
        // Both buttons route to this dialog's onClick, which relies on findViewById having bound
        // them first.
        agree.setOnClickListener(this);
        disagree.setOnClickListener(this);
    }

    @Override
    protected void loadLayout() {
        setContentView(R.layout.cs_show_agreement);
    }

    @Override
    public void onClick(View view) {
        // Both branches open MainActivity and dismiss the dialog; they differ only in the stored
        // flags. Agree writes firstInstall and kill_thread as false, and disagree writes both as
        // true.
        if(view.getId()==R.id.tv_agree){//点击同意按钮
            mActivity.startActivity(new Intent(mActivity,MainActivity.class));
            dismiss();
            SharedPreferenceUtil.savePreference(mActivity,"firstInstall",false);
            SharedPreferenceUtil.savePreference(mActivity,"kill_thread",false);
        }else if(view.getId()==R.id.tv_disagree){//点击不同意
            mActivity.startActivity(new Intent(mActivity,MainActivity.class));
            dismiss();
            SharedPreferenceUtil.savePreference(mActivity,"firstInstall",true);
            SharedPreferenceUtil.savePreference(mActivity,"kill_thread",true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Consumes the back key press so it does not close the dialog; every other key gets the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
        }
        else{
            return super.onKeyDown(keyCode, event);
        }
    }
}
