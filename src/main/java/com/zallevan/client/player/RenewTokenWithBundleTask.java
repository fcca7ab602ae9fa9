package com.zallevan.client.player;

import android.os.Bundle;

import com.zallevan.client.request.RequestFactory;
import com.cylara.utils.ContextHolder;
import com.cylara.utils.Log;

/**
 * Renews the session token with the given connection bundle (CloudAppClient.requestRenewalToken).
 */
class RenewTokenWithBundleTask implements Runnable {
    final Bundle bundle;

    RenewTokenWithBundleTask(AcsPlayerService service, Bundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public void run() {
        boolean renewed = RequestFactory.getRequest().renewalToken(ContextHolder.getContext(), bundle);
        Log.info("AcsPlayerService", " renewalToken result " + renewed);
    }
}
