package rendavik.cs.com.rendavik;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.tencent.smtt.sdk.WebView;

import rendavik.cs.com.rendavik.cachewebview.CacheWebviewUtils;
import rendavik.cs.com.rendavik.cloudphone.model.CpSdkApiModel;
import rendavik.cs.com.rendavik.common.Constants;
import rendavik.cs.com.rendavik.dialog.CSAgreementDialog;
import rendavik.cs.com.rendavik.log.CSMasterLogTrackInfo;
import rendavik.cs.com.rendavik.util.CSDataUtils;
import rendavik.cs.com.rendavik.util.CSOAIDCallBack;
import rendavik.cs.com.rendavik.util.ChannelUtil;
import rendavik.cs.com.rendavik.util.DevicesUtil;
import rendavik.cs.com.rendavik.util.LoginUtils;
import rendavik.cs.com.rendavik.util.OaIdUtils;
import rendavik.cs.com.rendavik.util.ShanyanSDKUtil;
import rendavik.cs.com.rendavik.util.SharedPreferenceUtil;
import rendavik.cs.com.rendavik.util.ToutiaoSDKUtils;
import rendavik.cs.com.rendavik.util.WebViewUtils;

import java.util.ArrayList;

/**
 * 启动页：首次安装先显示用户协议，同意后初始化各SDK、上报激活，再加载游戏盒子页面
 */
public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";
    private WebView contentWebView;
    private ImageView iv_welcome;
    private boolean inited;
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        contentWebView = findViewById(R.id.contentWebView);
        iv_welcome = findViewById(R.id.iv_welcome);

        // 不同意协议：退出，下次启动重新显示协议
        if ((Boolean) SharedPreferenceUtil.getPreference(this, "kill_thread", false)) {
            SharedPreferenceUtil.savePreference(this, "kill_thread", false);
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }
        // 首次安装：显示协议，点击后协议重新打开本页面
        if ((Boolean) SharedPreferenceUtil.getPreference(this, "firstInstall", true)) {
            CSAgreementDialog dialog = new CSAgreementDialog(this);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            dialog.show();
            return;
        }
        init();
    }

    private void init() {
        inited = true;
        Constants.CHANNID = ChannelUtil.getChannelId(this);
        if (TextUtils.isEmpty(Constants.CHANNID)) {
            Constants.CHANNID = ChannelUtil.getChannel(this);
        }
        final String gameId = ChannelUtil.loadConfig(this);
        Log.e(TAG, "渠道：" + Constants.CHANNID + " 游戏：" + gameId);
        // 未捕获的异常：上传日志后退出
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                ArrayList<Object> args = new ArrayList<Object>();
                args.add(CSMasterLogTrackInfo.KEY_METHOD_UNKNOWN_CRASH);
                args.add(t.getName());
                CSMasterLogTrackInfo.getInstance(getApplicationContext(), gameId, Log.getStackTraceString(e), args).commit();
            }
        });
        ToutiaoSDKUtils.initToutiao(this, Constants.CHANNID);
        ShanyanSDKUtil.init(getApplicationContext());
        ShanyanSDKUtil.getPhoneInfo(getApplicationContext());
        CacheWebviewUtils.cacheWebviewSetting(this);
        CpSdkApiModel.init(getApplicationContext());
        WebViewUtils.getInstance().webviewSetting(contentWebView, this);
        OaIdUtils.initOAID(this, new CSOAIDCallBack() {
            @Override
            public void getOAIDSuccess(final String oaid) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String imei = DevicesUtil.getIMEI(MainActivity.this);
                        CSDataUtils.active(MainActivity.this, gameId, imei, Constants.CHANNID, oaid);
                        LoginUtils.getInstance().startLogin(MainActivity.this, iv_welcome, contentWebView, imei, Constants.CHANNID);
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ToutiaoSDKUtils.toutiaoResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ToutiaoSDKUtils.toutiaoPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (inited) {
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
            CpSdkApiModel.fini();
        }
    }
}
