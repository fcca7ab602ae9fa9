package ixdevia.launcher;

/**
 * Lets the request type release what it still holds for a launch, once the stream plays or before
 * a new player is set up.
 */
class CancelPendingTask implements Runnable {
    final PlayerLauncher owner;

    CancelPendingTask(PlayerLauncher owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.getRequest().recycle();
    }
}
