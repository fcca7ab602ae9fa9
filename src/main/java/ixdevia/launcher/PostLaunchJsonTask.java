package ixdevia.launcher;

import com.cylara.utils.AppInitializer;
import com.cylara.utils.Logger;

import org.json.JSONObject;

/**
 * Sends the stream profile chosen at launch to the trace server's profile path.
 */
class PostLaunchJsonTask implements Runnable {
    final PlayerLauncher owner;
    final String json;

    PostLaunchJsonTask(PlayerLauncher owner, JSONObject json) {
        this.owner = owner;
        // The tracers reuse their payload object, so the text is taken now.
        this.json = json.toString();
    }

    @Override
    public void run() {
        // Upload failures are logged only, so they never reach the pool.
        try {
            owner.getRequest().uploadProfileTrace(AppInitializer.getContext(), new JSONObject(json));
        } catch (Exception e) {
            Logger.error("PlayerLauncher", e.toString());
        }
    }
}
