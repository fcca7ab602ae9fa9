package ixdevia.launcher;

import com.cylara.utils.AppInitializer;
import com.zallevan.client.request.IRequest;

import org.json.JSONObject;

/**
 * Sends a report to the trace path named by type.
 */
class PostNamedJsonTask extends DispatchStateTask {
    final String type;

    PostNamedJsonTask(PlayerLauncher owner, String type, JSONObject data) {
        super(owner, data);
        // type is the trace API path, formatted with the channel and the date.
        this.type = type;
    }

    @Override
    void upload(IRequest request, JSONObject data) {
        request.uploadStatusTrace(AppInitializer.getContext(), type, data);
    }
}
