/*
 * Receives the room permission response JSON, logs it and forwards its string form to the owning
 * service's forwardMessage; a null result would throw on toString.
 */
package com.zallevan.client.player;

import com.cylara.acsdk.media.ResultCallback;
import com.cylara.utils.Log2;

import org.json.JSONObject;

class RoomRspCallback implements ResultCallback<JSONObject> {
    final AcsPlayerService owner;

    RoomRspCallback(AcsPlayerService service) {
        this.owner = service;
    }

    @Override
    public void onResult(JSONObject jsonObject) {
        Log2.info("AcsPlayerService", "roomRspPerm=" + jsonObject.toString());
        owner.forwardMessage(jsonObject.toString());
    }
}
