/*
 * Runs one launch chosen by the bundle's "method" value: join, start or share, with any other
 * value reported as an invalid-params error. Before dispatching it stamps the owner's launchTime
 * and calls prepareLaunch for every method. The start path first tries to launch from cache and
 * only falls back to a full connect when that fails. Before the fallback it invalidates the cached
 * license and either refreshes the auth token, for bundles marked as retries, or sets the secret
 * key.
 */
package ixdevia.launcher;

import android.content.Context;
import android.os.Bundle;

import cloudplay.sdk.core.cache.PlayerLicenseCache;
import com.zallevan.client.player.AcsPlayerService;
import com.zallevan.client.player.Rtsa2StreamHelper;
import com.zallevan.client.player.RtsaErrorHelper;
import com.zallevan.client.request.RequestFactory;
import com.zallevan.client.trace.TokenCacheTracer;
import com.zallevan.client.utils.Utils;
import com.cylara.utils.AppInitializer;
import com.cylara.utils.Logger;
import com.sq.sdk.zennorio.R;

class LaunchTask implements Runnable {
    final PlayerLauncher owner;
    final Bundle launchBundle;

    LaunchTask(PlayerLauncher owner, Bundle launchBundle) {
        this.owner = owner;
        this.launchBundle = launchBundle;
    }

    @Override
    public void run() {
        Context context = AppInitializer.getContext();
        long tsLaunch = System.currentTimeMillis();
        // Stored on the owner so the start branch can log start-to-launch cost, e.g. startTime
        // 1000 and launchTime 1250 gives 250ms.
        this.owner.launchTime = tsLaunch;
        String method = this.launchBundle.getString("method");
        this.owner.prepareLaunch();
        if ("join".equals(method)) {
            Logger.info("PlayerLauncher", "launch with JOIN ");
            // A bundle without "secretKey" passes null here, since Bundle.getString returns null
            // for a missing key.
            Utils.setSecretKey(this.launchBundle.getString("secretKey"));
            this.owner.joinImpl(context, this.launchBundle);
        } else if ("start".equals(method)) {
            Logger.info("PlayerLauncher", "launch with START ");
            Logger.error("PlayerLauncher", "[trace] cost time [start --> launch]  " + (this.owner.launchTime - this.owner.startTime) + "ms");
            //reset 116
            RtsaErrorHelper.getInstance().reset116();
            Rtsa2StreamHelper.getInstance().checkOnLaunch(this.launchBundle);
            Logger.info("PlayerLauncher", "[trace] =========== launch from cache begin =========");
            boolean isLaunchFromCacheSuccess = this.owner.startFromCache(context, this.launchBundle); //code for cache

            Logger.info("PlayerLauncher", "[trace] launch isLaunchFromCacheSuccess = " + isLaunchFromCacheSuccess);

            // Computed once for the upload; the log line below reads the clock again, so the two
            // figures can differ slightly.
            String strLaunchTime = (System.currentTimeMillis() - tsLaunch) + "ms";
            Logger.error("PlayerLauncher", "[trace] cost time [launch --> startFromCache]  " + (System.currentTimeMillis() - tsLaunch) + "ms");
            // Upload failures are caught so tracing can never block the fallback connect.
            try {
                TokenCacheTracer.getInstance().uploadTokenCache(this.launchBundle, "CacheLaunch " + isLaunchFromCacheSuccess, strLaunchTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.info("PlayerLauncher", "[trace] =========== launch from cache end ========= ");
            if (!isLaunchFromCacheSuccess) {
                PlayerLicenseCache.getInstance().invalidate(this.launchBundle);
                Logger.info("PlayerLauncher", "trace launch go autostream " + this.launchBundle.keySet());
                // A missing "retry" key counts as false.
                boolean isFromDoRetry = this.launchBundle.getBoolean("retry", false);
                if (isFromDoRetry) {
                    // A failed token refresh is only printed; startConnect still runs with the
                    // bundle as it is.
                    try {
                        Logger.info("PlayerLauncher", "launch go autostream isFromDoRetry need update authToken first ");
                        RequestFactory.getRequest().getAuthToken(AppInitializer.getContext(), this.launchBundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Clearing the flag makes a later fallback with this same bundle take the
                    // secret-key branch instead of refreshing the token again.
                    this.launchBundle.putBoolean("retry", false);//重置了状态
                } else {
                    Utils.setSecretKey(this.launchBundle.getString("secretKey"));
                }
                this.owner.startConnect(context, this.launchBundle);
            }
        } else if ("share".equals(method)) {
            Logger.info("PlayerLauncher", "launch with SHARE ");
            this.owner.shareConnect(context, this.launchBundle);
        } else {
            // Reached for any unknown or missing method; no connection is attempted.
            AcsPlayerService.getInstance().reportNotifiedErrorResource(-1000, R.string.invalid_params);
        }
    }
}
