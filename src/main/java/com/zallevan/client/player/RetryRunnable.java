/*
 * Runs one reconnect attempt for AcsPlayerService. It stops early when the service is paused or
 * when RetryHelper has no last error (-1). It also stops when the shared stopped flag is set, and
 * in that case it closes the service. Otherwise it refills the service's defaultBundle from the
 * last request, gets a delay from Rtsa2StreamHelper, reinitializes the player and retries. It then
 * posts the reconnect message and a 30014 message carrying that delay.
 */
package com.zallevan.client.player;

import android.os.Bundle;

import com.zallevan.client.api.CloudAppConst;
import com.zallevan.client.request.RequestFactory;
import com.cylara.utils.Log2;

class RetryRunnable implements Runnable {
    final AcsPlayerService owner;

    RetryRunnable(AcsPlayerService service) {
        this.owner = service;
    }

    @Override
    public void run() {
        if (owner.isPaused()) {
            Log2.info("AcsPlayerService", " retry paused ");
            return;
        }
        int lastRetryCode = RetryHelper.getInstance().getLastErrorCode();
        if (-1 == lastRetryCode) {
            Log2.info("AcsPlayerService", " lastRetryCode  is -1 , no handle  ");
            return;
        }
        if (AcsPlayerService.stopped.get()) {
            Log2.info("AcsPlayerService", " stop , no handle  ");
            owner.close();
            return;
        }

        Bundle lastBundle = RequestFactory.getRequest().getBundle();
        Log2.info("AcsPlayerService", " RetryRunnable begin lastBundle " + lastBundle);
        // The existing Bundle is reused and cleared first, so keys missing from the last request
        // do not carry over.
        if (owner.defaultBundle != null) {
            owner.defaultBundle.clear();
        } else {
            owner.defaultBundle = new Bundle();
        }
        owner.defaultBundle.putAll(lastBundle);
        Log2.info("AcsPlayerService", " RetryRunnable  lastRetryCode " + lastRetryCode);
        int delayTime = Rtsa2StreamHelper.getInstance().resolveRetryAction(lastRetryCode, RetryHelper.getInstance()
                .getErrorCode());
        AcsPlayerService.getInstance().initPlayer(true);
        owner.doRetry();
        owner.sendObjectOrDefer(CloudAppConst.CLOUD_APP_MSG_START_RECONNECT, null);
        PlayerEventHub.postMessage30014(delayTime);
    }
}
