package com.zallevan.client.player;

import com.zallevan.client.request.RequestFactory;
import com.cylara.utils.ContextHolder;
import com.cylara.utils.Log;

/**
 * Takes the given rights back from one visitor.
 */
class CancelRightsTask implements Runnable {
    final String visitor;
    final String rights;

    CancelRightsTask(AcsPlayerService service, String visitor, String rights) {
        this.visitor = visitor;
        this.rights = rights;
    }

    @Override
    public void run() {
        boolean cancelled = RequestFactory.getRequest().countermandCtrl(ContextHolder.getContext(), visitor, rights);
        Log.info("AcsPlayerService", " countermandCtrl " + rights + " result " + cancelled);
    }
}
