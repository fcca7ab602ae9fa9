package com.zallevan.client.player;

import com.zallevan.client.request.RequestFactory;
import com.cylara.utils.ContextHolder;
import com.cylara.utils.Log;

/**
 * Applies for rights: the auditor's token, the rights and the appendix text.
 */
class ApplyRightsTask implements Runnable {
    final String auditToken;
    final String rights;
    final String rightOwner;

    ApplyRightsTask(AcsPlayerService service, String auditToken, String rights, String rightOwner) {
        this.auditToken = auditToken;
        this.rights = rights;
        this.rightOwner = rightOwner;
    }

    @Override
    public void run() {
        boolean applied = RequestFactory.getRequest().acquireCtrl(ContextHolder.getContext(), auditToken, rights, rightOwner);
        Log.info("AcsPlayerService", " acquireCtrl " + rights + " result " + applied);
    }
}
