package ixdevia.ixdevia.control.extend;

import com.cylara.acsdk.media.DataCallback;
import com.cylara.utils.Log2;

import org.json.JSONObject;

/**
 * Handles appMessage, a message from the cloud app to the SDK: it only logs it, as
 * platformMessage does.
 */
class AppMessageHandler implements DataCallback<JSONObject> {
    final ExtendHandler owner;

    AppMessageHandler(ExtendHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onData(JSONObject param) {
        Log2.info("ExtendHandler", param.toString());
    }
}
