package ixdevia.launcher;

import com.cylara.utils.AppInitializer;
import com.cylara.utils.Logger;

import org.json.JSONObject;

/**
 * Sends a state report given as JSON text; text that is not JSON is logged and dropped.
 */
class PostRawMessageTask implements Runnable {
    final PlayerLauncher owner;
    final String msg;

    PostRawMessageTask(PlayerLauncher owner, String msg) {
        this.owner = owner;
        this.msg = msg;
    }

    @Override
    public void run() {
        // Upload failures are logged only, so they never reach the pool.
        try {
            owner.getRequest().uploadTrace(AppInitializer.getContext(), new JSONObject(msg));
        } catch (Exception e) {
            Logger.error("PlayerLauncher", e.toString());
        }
    }
}
