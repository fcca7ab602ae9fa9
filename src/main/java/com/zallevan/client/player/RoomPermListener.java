package com.zallevan.client.player;

import com.cylara.acsdk.media.ResultCallback;
import com.cylara.utils.Log2;

import org.json.JSONObject;

/**
 * Passes each room permission request to the service as unchanged JSON text.
 */
class RoomPermListener implements ResultCallback<JSONObject> {
    final AcsPlayerService owner;

    RoomPermListener(AcsPlayerService service) {
        this.owner = service;
    }

    @Override
    public void onResult(JSONObject jsonObject) {
        Log2.info("AcsPlayerService", "roomReqPerm=" + jsonObject.toString());
        owner.onCustomMessage(jsonObject.toString());
    }
}
