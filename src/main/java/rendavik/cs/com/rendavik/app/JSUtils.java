/*
 * Exposes @JavascriptInterface methods that let the page in mWebview start native actions: QQ and
 * WeChat login, ToutiaoSDKUtils reporting, device info, browser, QQ and game-download jumps,
 * process exit, one-tap mobile login and cloud phone control. The login callbacks from
 * ThirdPartyLoginUtils build a server login URL with the returned access token and the URL-encoded
 * loginUrl, then load it into the same WebView. Constants.LOGIN_TYPE is shared static state:
 * QQLogin sets it to 1, and switchAccount logs out of QQ only when it is 1. jumpQQGroup fetches a
 * group key over HTTP before opening QQ.
 */
package rendavik.cs.com.rendavik.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.sq.sdk.zennorio.ICloudSdkListener;
import com.tencent.smtt.sdk.WebView;

import cs.wexin.sdk.ConfigUtils;
import cs.wexin.sdk.QQInfo;
import cs.wexin.sdk.QQLoginCallBack;
import cs.wexin.sdk.WXLoginCallBack;
import cs.wexin.sdk.WXUserInfo;

import rendavik.cs.com.rendavik.cloudphone.model.CpSdkApiModel;
import rendavik.cs.com.rendavik.common.Constants;
import rendavik.cs.com.rendavik.common.http.CSMasterAsyTask;
import rendavik.cs.com.rendavik.common.http.CSMasterHttpCallBack;
import rendavik.cs.com.rendavik.util.ChannelUtil;
import rendavik.cs.com.rendavik.util.CommonUtil;
import rendavik.cs.com.rendavik.util.DeviceUuidUtil;
import rendavik.cs.com.rendavik.util.DevicesUtil;
import rendavik.cs.com.rendavik.util.ShanyanSDKUtil;
import rendavik.cs.com.rendavik.util.SharedPreferenceUtil;
import rendavik.cs.com.rendavik.util.ThirdPartyLoginUtils;
import rendavik.cs.com.rendavik.util.ToutiaoSDKUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JSUtils {

    private Activity mActivity;
    private String loginUrl;
    private WebView mWebview;

    public JSUtils(Activity activity, WebView webView, String loginUrl) {
        mActivity = activity;
        this.loginUrl = loginUrl;
        this.mWebview = webView;
    }

    @JavascriptInterface
    public void todayCollectRegister(){
        Log.e("tag","头条注册");
        // Reports a registration with the fixed type "mobile".
        ToutiaoSDKUtils.collectToutiaoRegister("mobile");
    }
    @JavascriptInterface
    public void todayCollectUserName(String userName){
        Log.e("tag","头条用户名："+userName);
        // Stores the name under "tt_username" and also sets it as the ToutiaoSDKUtils unique user
        // ID.
        SharedPreferenceUtil.savePreference(mActivity,"tt_username",userName);
        ToutiaoSDKUtils.setUserUniqueID(userName);
    }

    /**
     * QQ登录
     */
    @JavascriptInterface
    public void QQLogin(){
        // Value 1 marks a QQ login for switchAccount; it is set before the login starts and again
        // in onResponse.
        Constants.LOGIN_TYPE = 1;
        Log.e("tag", "qq登录");
        ThirdPartyLoginUtils.QQLogin(mActivity, new QQLoginCallBack() {
            @Override
            public void onResponse(QQInfo qqInfo) {
                Constants.LOGIN_TYPE = 1;
                /*通知服务器登录，拿到跳转url再刷新页面*/
                try {

                    // Only loginUrl is URL-encoded, because it is a whole URL nested as a query
                    // value; UTF-8 is a charset every Java runtime must support, so the catch does
                    // not normally run.
                    String data_url = "https://www.game-portal.example/api/qq.php?_qq_action=login&access_token=" + qqInfo.getAccess_token() + "&appid=" + ConfigUtils.loadProConfig(mActivity).getQQAppId() + "&_9377_forward=" + URLEncoder.encode(loginUrl, "utf-8");
                    mWebview.loadUrl(data_url);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {
                Log.e("tag", "登录失败");
            }
        });
    }

    /**
     * 微信登录
     */
    @JavascriptInterface
    public void WXLogin(){
        Log.e("tag", "微信登录");
        ThirdPartyLoginUtils.WXLogin(new WXLoginCallBack() {
            @Override
            public void onWxLoginSuccess(WXUserInfo wxUserInfo) {
                try {
                    // Same pattern as the QQ login, adding openid, scope snsapi_userinfo and
                    // mini=0; no cancel handling is supplied and LOGIN_TYPE is left unchanged.
                    String wxUrl = "https://www.game-portal.example/api/wx_login.php?_wx_action=login&access_token=" + wxUserInfo.getAccess_token() + "&openid=" + wxUserInfo.getOpenId() + "&appid=" + ConfigUtils.loadProConfig(mActivity).getWXAppId() + "&scope=snsapi_userinfo&mini=0&_9377_forward=" + URLEncoder.encode(loginUrl, "utf-8");
                    mWebview.loadUrl(wxUrl);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 切换
     */
    @JavascriptInterface
    public void switchAccount(){
        Log.e("tag", "切换");
        // For any LOGIN_TYPE other than 1 this method only logs.
        if (Constants.LOGIN_TYPE == 1){
            ThirdPartyLoginUtils.qqLogout(mActivity);
        }
    }

    /**
     * 获取android机器信息
     */
    @JavascriptInterface
    public String getAndroidInfo(){
        // If a put throws JSONException, the later fields are skipped and the fields added so far
        // are still returned as the JSON string.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("IMEI", DevicesUtil.getIMEI(mActivity));

            jsonObject.put("uuid", DeviceUuidUtil.getInstance(mActivity).getDeviceUuid());

            jsonObject.put("macAdress",DevicesUtil.getMac(mActivity));

            jsonObject.put("brand",android.os.Build.BRAND);
            jsonObject.put("model",android.os.Build.MODEL);
            jsonObject.put("os",android.os.Build.VERSION.RELEASE);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println(jsonObject.toString());
        return jsonObject.toString();
    }

    /**
     * 游戏下载
     * @param ttUrl
     */
    @JavascriptInterface
    public void jumpBrowser(String ttUrl,String downloadUrl){

        PackageManager packageManager = mActivity.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ttUrl));
        // An empty list means no installed app can open ttUrl, so the game is downloaded from
        // downloadUrl through CSDownloadGame instead.
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
        if (!resolveInfos.isEmpty()) {
            /*判断是否能够支持*/
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(intent);
        }else {
            /*失败的话自动下载*/
            CSDownloadGame activity = new CSDownloadGame(mActivity);
            activity.getGameUrl(downloadUrl);
        }

    }

    /**
     * 游戏下载
     * @param downloadUrl
     */
    @JavascriptInterface
    public void jumpBrowser(String downloadUrl){
        // Unlike the two-argument overload, no handler check is made, so startActivity throws
        // ActivityNotFoundException when nothing can open the URL.
        Log.e("tag", "下载");
        //调用手机浏览器
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(downloadUrl);
        intent.setData(content_url);
        mActivity.startActivity(intent);
    }


    /**
     * 一键加入qq
     * @param qq
     */
    @JavascriptInterface
    public void jumpQQ(String qq){

        try{

            // qq becomes the uin value without encoding; any failure to start the intent shows the
            // not-installed toast.
            String qqStr = "mqqwpa://im/chat?chat_type=wpa&uin="+qq+"&version=1";

            mActivity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(qqStr)));
        }catch (Exception e){
            Toast.makeText(mActivity,"未安装手Q或安装的版本不支持",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 一键加入QQ群
     */
    @JavascriptInterface
    public void jumpQQGroup(String daId){

        Log.e("tag","调用QQ群："+daId);

        String gId = ChannelUtil.loadGameConfig(mActivity);

        // A null or empty game ID stops here with a not-initialized toast, before any request is
        // sent.
        if (gId==null||gId.equals("")){
            Toast.makeText(mActivity,"尚未初始化",Toast.LENGTH_LONG).show();
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("game",gId);

        // The game ID is sent both in the query string and as the POST parameter "game".
        CSMasterAsyTask.newInstance().doPost("https://www.game-portal-cn.example/api/qq_group.php?game="+gId, params, new CSMasterHttpCallBack() {
            @Override
            public void onResponse(String result) {
                try {

                    Log.e("tag","qq群返回："+result);
                    if (!TextUtils.isEmpty(result)){
                        Intent intent = new Intent();
                        // The response body is appended without encoding as the last parameter of
                        // the join link; an empty response shows the no-group message instead.
                        String qq_url = "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D"+result;
                        intent.setData(Uri.parse(qq_url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        try{
                            mActivity.startActivity(intent);
                        }catch (Exception e){
                            Toast.makeText(mActivity,"未安装手Q或安装的版本不支持",Toast.LENGTH_LONG).show();
                        }
                    }else{
                        //弹出提示
                        CommonUtil.showMessage(mActivity,"游戏暂未创建QQ群");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {
                Log.e("tag","请求中断");
            }
        });
    }

    /**
     * 退出
     */
    @JavascriptInterface
    public void quit(){
        // quit and closeApp do the same thing: kill the current process, then call System.exit(0).
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @JavascriptInterface
    public void closeApp(){

        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);

    }

    /**
     * 调用一键登录
     */
    @JavascriptInterface
    public void localMobleLogin() {

        Log.e("tag","调用一键登录---"+"----====");
        //登录
        ShanyanSDKUtil.openLoginActivity(mActivity,mWebview);
    }

    @JavascriptInterface
    public void startCloudPhone(String json) {
        Log.e("tag","开启云手机:" + json);

        // The JSON is passed unparsed to CpSdkApiModel.start together with the WebView.
        CpSdkApiModel.start(mActivity, json, mWebview);
    }

    @JavascriptInterface
    public void refreshScreenshot(String json) {
        Log.e("tag","刷新云手机:" + json);
        try {
            // All five keys are required: getString throws JSONException on a missing key, which
            // is logged, and notifyScreenshot is then not called.
            JSONObject cloudPhone = new JSONObject(json);
            String token = cloudPhone.getString("token");
            String secretKey = cloudPhone.getString("secretKey");
            String screenshotUrl = cloudPhone.getString("screenshotUrl");
            String userId = cloudPhone.getString("userId");
            String userPhoneId = cloudPhone.getString("userPhoneId");

            // The listener returns false for every message and does nothing else.
            CpSdkApiModel.notifyScreenshot(userPhoneId, token, secretKey, userId, screenshotUrl, new ICloudSdkListener() {
                @Override
                public boolean onMessage(int code, String msg) {
                    return false;
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
