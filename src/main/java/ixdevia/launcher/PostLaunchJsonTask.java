package ixdevia.launcher;

import com.cylara.utils.AppInitializer;
import com.zallevan.client.request.IRequest;

import org.json.JSONObject;

/**
 * Sends the stream profile chosen at launch to the trace server's profile path.
 */
class PostLaunchJsonTask extends DispatchStateTask {

    PostLaunchJsonTask(PlayerLauncher owner, JSONObject json) {
        super(owner, json);
    }

    @Override
    void upload(IRequest request, JSONObject data) {
        request.uploadProfileTrace(AppInitializer.getContext(), data);
    }
}
