/*
 * Handles a room update by finding this client's own entry in the members array and applying its
 * control permission to input. An entry matches when userId, or uid if userId is absent, equals
 * the slot's userId; only the first match is used. A control value of 1 enables control, 0
 * disables it, and any other or missing value leaves it as it was.
 */
package ixdevia.ixdevia.control.extend;

import android.text.TextUtils;

import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.media.DataCallback;

import org.json.JSONArray;
import org.json.JSONObject;

class MemberListHandler implements DataCallback<JSONObject> {
    final ExtendHandler owner;

    MemberListHandler(ExtendHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onData(JSONObject param) {
        try {
            Slot slot = PlayerFeature.getInstance().getSlotInfo();
            JSONArray members = param.getJSONArray("members");
            int count = members.length();

            int i = 0;
            while (i < count) {
                JSONObject member = members.getJSONObject(i);
                String uid = member.optString("userId", member.optString("uid"));
                if (TextUtils.isEmpty(uid) || !uid.equals(slot.userId)) {
                    ++i;
                    continue;
                }
                JSONObject perms = member.optJSONObject("permissions");
                if (perms != null) {
                    int control = perms.optInt("control", -1);
                    if (control == 1) {
                        AcsInputEx.setControllable(true);
                    } else if (control == 0) {
                        AcsInputEx.setControllable(false);
                    }
                }
                break;
            }
        } catch (Throwable ex) {
            // sneakyThrow rethrows the original exception unchecked, so a missing members array
            // surfaces as the JSONException itself rather than a wrapper.
            throw sneakyThrow(ex);
        }
    }


    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
