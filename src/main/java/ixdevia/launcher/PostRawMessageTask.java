package ixdevia.launcher;

/**
 * Sends a state report given as JSON text; text that is not JSON is logged and dropped.
 */
class PostRawMessageTask extends DispatchStateTask {

    PostRawMessageTask(PlayerLauncher owner, String msg) {
        super(owner, msg);
    }
}
