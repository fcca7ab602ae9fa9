/*
 * Gathers device details and an error text into a process-wide singleton and posts them as form
 * fields to Constants.URL_COMMIT_LOG. The constructor reads the device info and joins the error
 * text with its extra arguments. buildLogParams maps everything to field#[...] keys, and commit
 * sends the request. commit ends the process with System.exit(0) on a response, on a cancel, or
 * when posting throws.
 */
package rendavik.cs.com.rendavik.log;

import android.content.Context;
import android.util.Log;

import rendavik.cs.com.rendavik.common.Constants;
import rendavik.cs.com.rendavik.common.http.CSMasterAsyTask;
import rendavik.cs.com.rendavik.common.http.CSMasterHttpCallBack;
import rendavik.cs.com.rendavik.util.ChannelUtil;
import rendavik.cs.com.rendavik.util.DevicesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 功能描述:上传异常日志
 */
public class CSMasterLogTrackInfo {

    /**
     * An empty array used only as the lock object for getInstance.
     */
    private static Object[] objects = {};
    private static volatile CSMasterLogTrackInfo logTrackInfo;
    private String platform = "3";//平台
    public static final String KEY_METHOD_UNKNOWN_CRASH = "unknownCrash";
    private Context context;
    private String gid, device_model,
            device_resolution, device_carrier, device_network, device_imei,
            device_os;
    private String sdkver, content;// 日志内容

    private CSMasterLogTrackInfo(Context context, String gid, String errorLog, ArrayList<Object> args) {
        this.context = context;
        device_model = DevicesUtil.getPhoneModel();
        device_resolution = DevicesUtil.getDisplay(context);
        device_carrier = DevicesUtil.getCarrierType(context);
        device_network = DevicesUtil.buildNetworkState(context);
        try {
            device_imei = DevicesUtil.getIMEI(context);
        } catch (Exception e) {
            // If reading the IMEI throws, the placeholder "XXXX" is sent in its place.
            device_imei = "XXXX";
        }
        device_os = DevicesUtil.getSysVersion();
        content = buildErrMsg(errorLog, args);
    }


    /**
     * Double-checked locking on the volatile field. Only the first call builds the instance, so
     * later calls return it with the device info and error text captured by that first call.
     */
    public static CSMasterLogTrackInfo getInstance(Context context, String gid, String errorLog, ArrayList<Object> args) {
        if (null == logTrackInfo) {
            synchronized (objects) {
                if (null == logTrackInfo) {
                    logTrackInfo = new CSMasterLogTrackInfo(context, gid, errorLog, args);
                }
            }
        }

        return logTrackInfo;
    }

    private String buildErrMsg(String result, ArrayList<Object> args) {
        // A null or empty list returns the text unchanged. Otherwise each argument follows a tab,
        // so "boom" with [1, "x"] gives "boom\t1\tx"; a null element throws at toString().
        if (null == args || args.size() == 0) {
            return result;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(result);
        for (Object obj : args) {
            sb.append("\t");
            sb.append(obj.toString());
        }

        return sb.toString();
    }

    /**
     * 构造提交日志携带的参数
     */
    public Map<String, Object> buildLogParams() {
        Map<String, Object> params = new HashMap<>();
        // The gid value is read from ChannelUtil.loadConfig on each call, and referer is whatever
        // Constants.CHANNID holds at that moment.
        params.put("field#[gid]", ChannelUtil.loadConfig(context));
        params.put("name", "sdk_log");
        params.put("field#[referer]", Constants.CHANNID);
        params.put("field#[device_imei]", device_imei);
        params.put("field#[device_model]", device_model);
        params.put("field#[device_resolution]", device_resolution);
        params.put("field#[device_os]", device_os);
        params.put("field#[device_carrier]", device_carrier);
        params.put("field#[device_network]", device_network);
        params.put("field#[platform]", platform);
        params.put("field#[content]", content);
        params.put("return_json", "1");
        Log.e("tag", "上传日志信息：" + params.toString());

        return params;
    }

    /**
     * 提交日志信息
     */
    public void commit() {

        try {
            // Every outcome ends in System.exit(0), whether a response, a cancel, or an exception
            // from doPost itself, so nothing in this process runs after the upload finishes.
            CSMasterAsyTask.newInstance().doPost(Constants.URL_COMMIT_LOG, buildLogParams(), new CSMasterHttpCallBack() {
                @Override
                public void onResponse(String response) {
                    Log.e("tag", "提交日志成功:" + response);
                    System.exit(0);
                }

                @Override
                public void onCancel() {
                    Log.e("tag", "提交日志失败");
                    System.exit(0);
                }
            });
        } catch (Exception e) {
            Log.e("tag", "请求日志提交接口报错" + e.toString());
            System.exit(0);
        }

    }
}
