/*
 * Stores the install blacklist from the data field of a successful response in the play config
 * preferences as a raw string; errors and unusable responses are only logged.
 */
package com.zallevan.client.utils;

import android.text.TextUtils;

import com.zallevan.client.api.IRequestListener;
import com.cylara.utils.Log2;

import org.json.JSONObject;

//安装黑名单请求回调
class BlackListRequestListener implements IRequestListener{
    @Override
    public void onError(String result) {
        Log2.info("Utils"," ===requestInstallBlackList== "+result);
    }

    @Override
    public void onSuccess(String result) {
        Log2.info("Utils"," ===requestInstallBlackList== "+result);
        try {
            JSONObject json = new JSONObject(result);
            String array = json.optString("data");
            // optString returns an empty string for a missing key and the text null for a JSON
            // null, and both skip the write, so any previously saved list stays in place.
            if (TextUtils.isEmpty(array)||"null".equals(array)) {
                Log2.info("Utils"," =====  black list is null ====== ");
                return;
            }
            Log2.info("Utils"," ===== save black list ====== "+array);
            // commit writes synchronously on the calling thread.
            Utils.getPlayConfigPrefs().edit().putString("cloud_app_sp_install_black_list", array).commit();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
