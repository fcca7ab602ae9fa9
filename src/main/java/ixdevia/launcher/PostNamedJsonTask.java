package ixdevia.launcher;

import com.cylara.utils.AppInitializer;
import com.cylara.utils.Logger;

import org.json.JSONObject;

/**
 * Sends a report to the trace path named by type.
 */
class PostNamedJsonTask implements Runnable {
    final PlayerLauncher owner;
    final String type;
    final String json;

    PostNamedJsonTask(PlayerLauncher owner, String type, JSONObject data) {
        this.owner = owner;
        // type is the trace API path, formatted with the channel and the date.
        this.type = type;
        this.json = data.toString();
    }

    @Override
    public void run() {
        // Upload failures are logged only, so they never reach the pool.
        try {
            owner.getRequest().uploadStatusTrace(AppInitializer.getContext(), type, new JSONObject(json));
        } catch (Exception e) {
            Logger.error("PlayerLauncher", e.toString());
        }
    }
}
