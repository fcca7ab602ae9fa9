package com.chuanglan.shanyan_sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.chuanglan.shanyan_sdk.listener.GetPhoneInfoListener;
import com.chuanglan.shanyan_sdk.listener.InitListener;
import com.chuanglan.shanyan_sdk.listener.OneKeyLoginListener;
import com.chuanglan.shanyan_sdk.listener.OpenLoginAuthListener;
import com.chuanglan.shanyan_sdk.tool.ShanYanUIConfig;

import java.util.UUID;

/**
 * Stand-in for the one-key (carrier phone number) login SDK, a sign-in service that is not
 * served. It shows no auth page: init and the number pre-fetch answer from the device's SIM state,
 * and the login answers through the callbacks the app registers with a token of its own making
 * (codes: 1022 init or pre-fetch done, 1023 failed, 1000 page opened or login done).
 */
public class OneKeyLoginManager {

    private static final OneKeyLoginManager INSTANCE = new OneKeyLoginManager();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Context context;
    private boolean prefetched;

    public static OneKeyLoginManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId, final InitListener listener) {
        this.context = context.getApplicationContext();
        final boolean ok = appId != null && !appId.isEmpty();
        main.post(() -> listener.getInitStatus(ok ? 1022 : 1023, ok ? "init ok" : "no appId"));
    }

    public void getPhoneInfo(final GetPhoneInfoListener listener) {
        TelephonyManager tm = context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        prefetched = tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
        main.post(() -> listener.getPhoneInfoStatus(prefetched ? 1022 : 1023, prefetched ? "prefetch ok" : "no SIM"));
    }

    public void setAuthThemeConfig(ShanYanUIConfig portrait, ShanYanUIConfig landscape) {
    }

    public void openLoginAuth(boolean finishOnLogin, final OpenLoginAuthListener openListener, final OneKeyLoginListener loginListener) {
        if (!prefetched) {
            main.post(() -> openListener.getOpenLoginAuthStatus(1023, "number not pre-fetched"));
            return;
        }
        main.post(() -> {
            openListener.getOpenLoginAuthStatus(1000, "auth page opened");
            loginListener.getOneKeyLoginStatus(1000, "{\"token\":\"" + UUID.randomUUID().toString().replace("-", "") + "\"}");
        });
    }

    public void finishAuthActivity() {
    }
}
