package com.zallevan.client.player;

import com.zallevan.client.request.RequestFactory;
import com.cylara.utils.ContextHolder;
import com.cylara.utils.Log;

/**
 * Removes one visitor from the room.
 */
class KickVisitorTask implements Runnable {
    final String visitor;

    KickVisitorTask(AcsPlayerService service, String visitor) {
        this.visitor = visitor;
    }

    @Override
    public void run() {
        boolean kicked = RequestFactory.getRequest().kickUser(ContextHolder.getContext(), visitor);
        Log.info("AcsPlayerService", " kickUser result " + kicked);
    }
}
