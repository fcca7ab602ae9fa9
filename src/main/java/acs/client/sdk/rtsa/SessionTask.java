package acs.client.sdk.rtsa;

import com.cylara.utils.Log2;

import org.json.JSONObject;

/**
 * Sends one key and value to the producer as an action message; execute returns the send result
 * (0 sent, -1 not connected or failed).
 */
final class SessionTask {
    final StreamSessionBase owner;
    final String key;
    final String value;

    SessionTask(StreamSessionBase owner, String key, String value) {
        this.owner = owner;
        this.key = key;
        this.value = value;
    }

    int execute(int param) {
        try {
            JSONObject data = new JSONObject().put("value", value).put("param", param);
            return owner.sendJson(StreamMessages.newActionMessage(key).put("data", data));
        } catch (Exception e) {
            Log2.error(owner.tag, e.toString());
            return -1;
        }
    }
}
