/*
 * Result callback that only logs each JSON object it receives, as text under the "ExtendHandler"
 * tag.
 */
package ixdevia.ixdevia.control.extend;

import com.cylara.acsdk.media.ResultCallback;
import com.cylara.utils.Log2;

import org.json.JSONObject;

class ExtendJsonListener implements ResultCallback<JSONObject> {

    final ExtendHandler holder;

    ExtendJsonListener(ExtendHandler holder) {
        this.holder = holder;
    }

    @Override
    public void onResult(JSONObject param) {
        Log2.info("ExtendHandler", param.toString());
    }

}
