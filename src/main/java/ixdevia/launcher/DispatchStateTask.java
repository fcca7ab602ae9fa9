package ixdevia.launcher;

import com.cylara.utils.AppInitializer;
import com.cylara.utils.Logger;
import com.zallevan.client.request.IRequest;

import org.json.JSONObject;

/**
 * Sends a state report (session stats, SDK callbacks) to the trace server's upload path. The
 * other trace tasks send theirs the same way, to their own path.
 */
class DispatchStateTask implements Runnable {
    final PlayerLauncher owner;
    final String json;

    DispatchStateTask(PlayerLauncher owner, JSONObject json) {
        // The tracers reuse their payload object, so the text is taken now.
        this(owner, json.toString());
    }

    DispatchStateTask(PlayerLauncher owner, String json) {
        this.owner = owner;
        this.json = json;
    }

    void upload(IRequest request, JSONObject data) {
        request.uploadTrace(AppInitializer.getContext(), data);
    }

    @Override
    public void run() {
        // Text that is not JSON and upload failures are logged only, so they never reach the pool.
        try {
            upload(owner.getRequest(), new JSONObject(json));
        } catch (Exception e) {
            Logger.error("PlayerLauncher", e.toString());
        }
    }
}
