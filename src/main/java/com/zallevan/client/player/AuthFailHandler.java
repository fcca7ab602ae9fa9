/*
 * Handles the cloud-side auth-fail code 1012 through a singleton. When either the error type or
 * the args value equals 1012, it invalidates the cached player license for the launcher's current
 * request bundle, uploads a behavior trace and reports the error as handled.
 */
package com.zallevan.client.player;

import android.os.Bundle;

import com.zallevan.client.trace.BehaviorTracer;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.utils.Log2;

import cloudplay.sdk.core.cache.PlayerLicenseCache;
import ixdevia.launcher.PlayerLauncher;

public class AuthFailHandler {

    private static class InstanceHolder {
        private static final AuthFailHandler INSTANCE = new AuthFailHandler();
    };

    public static AuthFailHandler getInstance() {
        return AuthFailHandler.InstanceHolder.INSTANCE;
    }

    private AuthFailHandler() {
    }

    public boolean handleAuthFail(int type, AcsPlayer.AcsArgs args) {
        try {
            Bundle requestBundle = PlayerLauncher.getInstance().getRequestBundle();
            // Only this branch returns true. Any exception, including one from the launcher, the
            // cache or the tracer, is caught, and the method falls through to return false.
            if (type == 1012 || args.value == 1012) {
                Log2.info("CacheHelper", " ACSRET_AUTH_FAIL 云机主动通知端侧需要走 autostream ");
                PlayerLicenseCache.getInstance().invalidate(requestBundle);
                BehaviorTracer.getInstance().
                        uploadBehavior(requestBundle, String.format("onError321AuthFail (%s ) 云机主动通知端侧清缓存走autoStream", (type + (args != null ? args.msg : ""))), "");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
