package com.zallevan.client.player;

import com.zallevan.client.request.RequestFactory;
import com.cylara.utils.ContextHolder;
import com.cylara.utils.Log;

/**
 * Records the codec of the current session on the server.
 */
class RecordCodecTask implements Runnable {

    RecordCodecTask(AcsPlayerService service) {
    }

    @Override
    public void run() {
        boolean recorded = RequestFactory.getRequest().recordNewCodec(ContextHolder.getContext());
        Log.info("AcsPlayerService", " recordNewCodec result " + recorded);
    }
}
