/*
 * Reports a one-time device activation. active() signs the game, device id, referer and current
 * time in seconds, collects URL-encoded device details, and posts them with a callback to the
 * activation URL. A boolean preference named data_active is written only when a response arrives.
 * Once it is true, every later call returns at once, so each call reports again until one gets a
 * response.
 */
package rendavik.cs.com.rendavik.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.cylara.utils.CryptoUtils;

import rendavik.cs.com.rendavik.common.Constants;
import rendavik.cs.com.rendavik.common.http.CSMasterHttpCallBack;
import rendavik.cs.com.rendavik.http.CSHttpRequestAsyTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class CSDataUtils {
    public static void active(Context context,String game,String imei,String referer,String oaid){
        // Defaults to false when nothing is stored yet; only the response callback below writes
        // true.
        Boolean data_active = (Boolean) SharedPreferenceUtil.getPreference(context, "data_active", false);

        if (data_active){
            return;
        }
        String time = System.currentTimeMillis()+"";
        // A 13-digit millisecond count cut to its first 10 digits gives whole seconds. This same
        // string is both signed and sent as time, so the two must stay identical.
        String substring = time.substring(0, 10);
        // The sign is the MD5 of a fixed prefix followed by game, imei, referer and the seconds
        // string, joined with no separators. Reordering or changing any part changes the sign.
        String sign = CryptoUtils.md5("YOUR_SIGN_KEY"+game+imei+referer+substring);

        String device_model = null;
        String device_carrier = null;
        String device_os = null;
        String device_resolution = null;
        String device_network = null;
        // 任一编码失败时，其后的设备信息均保持为null
        try {
            device_model = URLEncoder.encode(DevicesUtil.getPhoneModel(), "UTF-8");
            device_carrier = URLEncoder.encode(DevicesUtil.getCarrierType(context), "UTF-8");
            // Unlike the other device fields, the OS version is sent without URL encoding.
            device_os = DevicesUtil.getSysVersion();
            device_resolution = URLEncoder.encode(DevicesUtil.getDisplay(context), "UTF-8");
            device_network = URLEncoder.encode(DevicesUtil.buildNetworkState(context), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Map<String,Object> params = new HashMap<>();
        params.put("do", "device_data");
        params.put("time",substring);
        params.put("sign",sign);
        params.put("game",game);
        params.put("platform",3);
        params.put("device_imei",imei);
        params.put("devices_oaid",oaid);
        params.put("device_brand", Build.BRAND);
        params.put("referer",referer);
        params.put("ad_param","");
        params.put("device_model",device_model);
        params.put("device_resolution",device_resolution);
        params.put("device_os",device_os);
        params.put("device_carrier",device_carrier);
        params.put("device_network",device_network);


        // The flag is saved only inside onResponse. onCancel just logs, so data_active stays false
        // and the next call sends the report again.
        CSHttpRequestAsyTask.newInstance().doPost(Constants.URL_ACTIVE, params, new CSMasterHttpCallBack() {
            @Override
            public void onResponse(String response) {
                Log.e("tag","激活成功"+response);
                SharedPreferenceUtil.savePreference(context,"data_active",true);
            }

            @Override
            public void onCancel() {
                Log.e("tag","激活失败");
            }
        });
    }

}
