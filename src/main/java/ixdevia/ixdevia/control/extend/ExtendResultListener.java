/*
 * Result callback that takes no action on a result other than logging it as text under the
 * "ExtendHandler" tag.
 */
package ixdevia.ixdevia.control.extend;

import com.cylara.acsdk.media.ResultCallback;
import com.cylara.utils.Log2;

import org.json.JSONObject;

class ExtendResultListener implements ResultCallback<JSONObject> {

    final ExtendHandler holder;

    ExtendResultListener(ExtendHandler holder) {
        this.holder = holder;
    }

    @Override
    public void onResult(JSONObject param) {
        Log2.info("ExtendHandler", param.toString());
    }

}
