/*
 * Forwards the outcome of a set-AFK-time request to an optional downstream listener and records in
 * the tracer whether the hang-up setting succeeded. An error is never dropped: it goes to the
 * downstream listener if one is given, otherwise to the event hub.
 */
package ixdevia.launcher;

import com.zallevan.client.api.CloudAppConst;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.player.PlayerEventHub;
import com.zallevan.client.trace.AcsTracer;
import com.cylara.utils.Logger;

class AfkTimeListener implements IRequestListener {
    final PlayerLauncher owner;
    final IRequestListener listener;

    AfkTimeListener(PlayerLauncher owner, IRequestListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onError(String cause) {
        Logger.info("PlayerLauncher", "========setAFKTime onError  retry max callback fail========");
        // Without a downstream listener the failure goes out through the event hub with the
        // set-AFK-time failure code; a success with no listener is only logged.
        if (this.listener != null) {
            this.listener.onError(cause);
        } else {
            PlayerEventHub.notifyError(CloudAppConst.CLOUD_APP_RET_CODE_SET_AFK_TIME_FAIL, cause);
        }

        // The tracer records the result after the forwarding on both paths, so a listener that
        // throws would skip it.
        AcsTracer.getInstance().setHangUpResult(Boolean.FALSE);
    }

    @Override
    public void onSuccess(String data) {
        Logger.info("PlayerLauncher", "========setAFKTime onSuccess========" + data);
        if (this.listener != null) {
            this.listener.onSuccess(data);
        }

        AcsTracer.getInstance().setHangUpResult(Boolean.TRUE);
    }
}
