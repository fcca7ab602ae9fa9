package ixdevia.launcher;

import com.cylara.utils.AppInitializer;
import com.zallevan.client.request.IRequest;

import org.json.JSONObject;

/**
 * Sends a detail report (behaviour, token cache, API errors) to the trace server's behaviour path.
 */
class DispatchDetailTask extends DispatchStateTask {

    DispatchDetailTask(PlayerLauncher owner, JSONObject json) {
        super(owner, json);
    }

    @Override
    void upload(IRequest request, JSONObject data) {
        request.uploadTraceBehaviorInfo(AppInitializer.getContext(), data);
    }
}
