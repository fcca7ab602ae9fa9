package com.zallevan.client.player;

import com.zallevan.client.request.RequestFactory;
import com.cylara.utils.ContextHolder;
import com.cylara.utils.Log;

/**
 * Audits a rights application: the rights, the applicant's token, the audit status and the
 * auditor.
 */
class AuditRightsTask implements Runnable {
    final String rights;
    final String applyToken;
    final int status;
    final String rightOwner;

    AuditRightsTask(AcsPlayerService service, String rights, String applyToken, int status, String rightOwner) {
        this.rights = rights;
        this.applyToken = applyToken;
        this.status = status;
        this.rightOwner = rightOwner;
    }

    @Override
    public void run() {
        boolean audited = RequestFactory.getRequest().auditCtrl(ContextHolder.getContext(), applyToken, rights, status, rightOwner);
        Log.info("AcsPlayerService", " auditCtrl " + rights + " status " + status + " result " + audited);
    }
}
