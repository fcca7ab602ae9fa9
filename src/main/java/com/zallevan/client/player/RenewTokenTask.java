package com.zallevan.client.player;

import com.zallevan.client.request.RequestFactory;
import com.cylara.utils.ContextHolder;
import com.cylara.utils.Log;

/**
 * Renews the token of the current request; RenewalTokenScheduler reaches it through
 * PlayerEventHub.renew().
 */
class RenewTokenTask implements Runnable {

    RenewTokenTask(AcsPlayerService service) {
    }

    @Override
    public void run() {
        boolean renewed = RequestFactory.getRequest().renewalToken(ContextHolder.getContext());
        Log.info("AcsPlayerService", " refresh token result " + renewed);
    }
}
