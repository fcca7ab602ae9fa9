/*
 * Static wrappers around the CloudSdk singleton for a cloud phone session. init configures the
 * SDK, and fini releases it. start parses a JSON launch string into a StartConfig with a custom
 * floating menu. notifyScreenshot, reboot and setDeviceListData pack their arguments into Bundles
 * or lists for the matching SDK call. Each method goes through CloudSdk.getInstance(), so session
 * state lives inside the SDK rather than in this class.
 */
package rendavik.cs.com.rendavik.cloudphone.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.PopupWindow;

import com.sq.sdk.zennorio.CloudSdk;
import com.sq.sdk.zennorio.CloudType;
import com.sq.sdk.zennorio.FloatUIConfig;
import com.sq.sdk.zennorio.ICloudSdkApi;
import com.sq.sdk.zennorio.ICloudSdkListener;
import com.sq.sdk.zennorio.SdkConfig;
import com.sq.sdk.zennorio.StartConfig;
import com.tencent.smtt.sdk.WebView;

import rendavik.cs.com.rendavik.R;
import rendavik.cs.com.rendavik.cloudphone.AppConst;
import rendavik.cs.com.rendavik.cloudphone.bean.DeviceBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CpSdkApiModel {

    public static void init(Context context){
        // The environment comes from AppConst.ENV; H.265 support and SDK logging are switched on,
        // and the cloud type is set to app mode.
        CloudSdk.getInstance().init(context, new SdkConfig.Builder(AppConst.ENV)
                .setSupportH265(true)
                .setEnableLog(true)
                .setCloudType(CloudType.CLOUD_TYPE_APP).create());
    }

    /**
     * 反初始化
     */
    public static void  fini(){
        CloudSdk.getInstance().fini();
    }

    /**
     * 根据启动参数启动云手机
     */
    public static  void start(Context context,String s, WebView webView){
        FloatUIConfig floatUIConfig = new FloatUIConfig();
        floatUIConfig.floatMenuLayoutResId = R.layout.cloud_menu;
        // The listener holds the passed WebView, so a tap on the hold-streaming button in the
        // floating menu runs boxCallBack() in the page loaded there; any other button is only
        // logged.
        floatUIConfig.floatUIEventListener = new FloatUIConfig.FloatUIEventListener() {
            @Override
            public void showPopupWindow(PopupWindow popupWindow, View anchor) {

            }

            @Override
            public void clickedView(View view) {
                Log.e("TAG", "clickedView "+view.getId());
                if(view.getId()==R.id.sq_cloudplay_ctrl_panel_btn_holdstreaming){
                    Log.e("TAG", "点击挂机 "+view.getId());
                    //点击挂机 调用html 的 js
                    webView.loadUrl("javascript:boxCallBack()");
                }
            }
        };
        try {
            // Every key read below is required. A missing key, or a quality that is not an int,
            // throws JSONException, which is caught at the end, so the session is not started and
            // the caller gets no signal.
            JSONObject jsonObject =new JSONObject(s);
            String token = jsonObject.getString("token");
            String secretKey = jsonObject.getString("secretKey");
            String pkgName = jsonObject.getString("pkgName");
            String userId = jsonObject.getString("userId");
            String userPhoneId = jsonObject.getString("userPhoneId");
            int quality = jsonObject.getInt("quality");
            // Quality 2 picks the normal profile list and level, and 1 picks the high one; any
            // other value leaves the FloatUIConfig quality fields at their defaults.
            if(quality==2){
                floatUIConfig.qualityListLayoutResId = R.layout.customize_profile_list;
                floatUIConfig.qualityLevelCfg = ICloudSdkApi.QualityLevel.NORMAL;
            }else if(quality==1){
                floatUIConfig.qualityListLayoutResId = R.layout.customize_profile_list_high;
                floatUIConfig.qualityLevelCfg = ICloudSdkApi.QualityLevel.HIGH;
            }
            // The builder takes the token, secret key and package name; the user id, phone id and
            // float menu config are attached before create().
            StartConfig startConfig = new StartConfig.Builder(token, secretKey, pkgName)
                    .setUserId(userId)
                    .setUserPhoneId(userPhoneId)
                    .customizeFloatUiConfig(floatUIConfig)
                    .setQueue(false)
                    .setListener(new ICloudSdkListener() {
                        @Override
                        public boolean onMessage(int code, String msg) {
                            // 云手机会话的每一步：启动成功、结束、连接失败等
                            Log.e("TAG", "onMessage " + code + " " + msg);
                            // Each message is only logged, and false is returned for every code.
                            return false;
                        }
                    }).create();
            CloudSdk.getInstance().start(context, startConfig);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }


    /**
     * 截屏
     * @param userPhoneId 云手机Id
     * @param accessToken accessToken
     * @param secretKey APP的密钥key
     * @param userId 用户Id
     * @param screenshot_callback_url 截图回调地址，为空时改用SDK通道
     * @param iCloudSdkListener 截屏回调
     */
    public static void notifyScreenshot(String userPhoneId, String accessToken, String secretKey, String userId, final String screenshot_callback_url, final ICloudSdkListener iCloudSdkListener) {
        Bundle bundle = new Bundle();
        bundle.putString("accessToken", accessToken);
        bundle.putString("secretKey", secretKey);
        bundle.putBoolean("compress", false);
        bundle.putString("userPhoneId", userPhoneId);
        bundle.putString("userId", userId);

        // TextUtils.isEmpty treats null like "", so only a non-empty URL is sent as
        // screenshot_callback_url; otherwise the SDK channel is selected.
        if (!TextUtils.isEmpty(screenshot_callback_url)) {
            bundle.putString("screenshot_callback_url", screenshot_callback_url);
        } else {
            bundle.putString("screenshotChannel", String.valueOf(ICloudSdkApi.ScreenshotChannel.SDK.ordinal()));
        }
        // Every request uses an interval of 60, and compress is always false.
        bundle.putInt("screenshotInterval", 60);
        // This runs only when there is no callback URL, and a Bundle keeps one value per key. So
        // "screenshotChannel" then ends up as this int ordinal.
        if (TextUtils.isEmpty(screenshot_callback_url)) {
            bundle.putInt("screenshotChannel", ICloudSdkApi.ScreenshotChannel.SDK.ordinal());
        }
        CloudSdk.getInstance().notifyScreenshot(bundle, iCloudSdkListener);
    }


    /**
     * 重启云机接口
     * @param userId
     * @param userPhoneId
     */
    public static void reboot(String userId, String userPhoneId) {
        Bundle data = new Bundle();
        // Unlike notifyScreenshot, no credentials are passed in: the access token is the app-wide
        // AppConst.TOKEN.
        data.putString("accessToken", AppConst.TOKEN);
        data.putString("secretKey","");
        data.putString("userId", userId);
        data.putString("userPhoneId",userPhoneId);
        CloudSdk.getInstance().reboot(data);
    }



    /**
     * 设置列表数据
     */
    public static void setDeviceListData (List<DeviceBean> datas) {
        // Ids are collected in list order, one per bean; a null list throws NullPointerException
        // at size().
        List<String> devicesIds = new ArrayList<>(datas.size());
        for (DeviceBean bean : datas) {
            devicesIds.add(bean.getUserPhoneId());
        }
        // On each refresh the SDK device list is first set to null and then to the new ids, in
        // that order.
        CloudSdk.getInstance().setDeviceList(null);
        CloudSdk.getInstance().setDeviceList(devicesIds);
    }
}
