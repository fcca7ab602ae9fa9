/*
 * Request listener for the room-right refresh that only logs success or error under the
 * AcsPlayerService tag; it never uses the service it holds.
 */
package com.zallevan.client.player;

import com.zallevan.client.api.IRequestListener;
import com.cylara.utils.Log2;

class RoomRightRefreshListener implements IRequestListener {
    final AcsPlayerService owner;

    RoomRightRefreshListener(AcsPlayerService service) {
        this.owner = service;
    }

    @Override
    public void onError(String s) {
        Log2.info("AcsPlayerService", " ===== roomRightRefresh onError=====" + s);
    }

    @Override
    public void onSuccess(String s) {
        Log2.info("AcsPlayerService", " ===== roomRightRefresh onSuccess=====" + s);
    }
}
