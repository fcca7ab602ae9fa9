package ixdevia.launcher;

import com.cylara.utils.AppInitializer;
import com.cylara.utils.Logger;

import org.json.JSONObject;

/**
 * Sends a detail report (behaviour, token cache, API errors) to the trace server's behaviour path.
 */
class DispatchDetailTask implements Runnable {
    final PlayerLauncher owner;
    final String json;

    DispatchDetailTask(PlayerLauncher owner, JSONObject json) {
        this.owner = owner;
        // The tracers reuse their payload object, so the text is taken now.
        this.json = json.toString();
    }

    @Override
    public void run() {
        // Upload failures are logged only, so they never reach the pool.
        try {
            owner.getRequest().uploadTraceBehaviorInfo(AppInitializer.getContext(), new JSONObject(json));
        } catch (Exception e) {
            Logger.error("PlayerLauncher", e.toString());
        }
    }
}
