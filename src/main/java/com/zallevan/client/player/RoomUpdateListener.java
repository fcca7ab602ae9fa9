/*
 * Handles a room-update JSON by finding the member whose uid matches the current slot's user and
 * switching input control on or off from that member's permissions. The raw JSON is then handed on
 * to the owning service and the event hub.
 */
package com.zallevan.client.player;

import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.media.ResultCallback;
import com.cylara.utils.Log2;

import org.json.JSONArray;
import org.json.JSONObject;

class RoomUpdateListener implements ResultCallback<JSONObject> {
    final AcsPlayerService owner;

    RoomUpdateListener(AcsPlayerService owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(JSONObject info) {
        Log2.info("AcsPlayerService", "roomUpdateInfo=" + info.toString());
        try {
            Slot preSlot = PlayerFeature.getInstance().getSlotInfo();
            JSONArray members = info.getJSONArray("members");
            int len = members.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = members.getJSONObject(i);
                boolean isAdmin = obj.optBoolean("admin");
                if (isAdmin) {
                    String token = obj.optString("token");
                }

                // getString throws if a member has no uid, which skips every later member because
                // the loop ends in the catch.
                String uid = obj.getString("uid");
                if (uid.equals(preSlot.userId)) {
                    // 更新用户自己的权限信息
                    JSONObject permissions = obj.optJSONObject("permissions");
                    if (permissions != null) {
                        // A missing "control" key yields -1, so only 1 and 0 change the input
                        // state; for example, a value of 2 leaves it as it was.
                        int status = permissions.optInt("control", -1);
                        if (status == 1) {
                            // 有控制权限
                            AcsInputEx.setControllable(true);
                        } else {
                            // 0表示无控制权限
                            if (status == 0) {
                                AcsInputEx.setControllable(false);
                            }
                        }
                    }
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This runs after the catch, so both receivers get the update even if parsing failed
        // partway through.
        owner.onSlotsInfo(info.toString());
        // the screens read the room's members in onRoomInfoUpdate
        PlayerEventHub.postPermissionRequest(info.toString());
    }
}
