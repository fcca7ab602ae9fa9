package zennorio.sdk.core.player;

/**
 * Runs for the room admin (or slot 0) once connected: the admin's camera capabilities go to the
 * cloud phone through StatsTask.
 */
class AdminCheckTask implements Runnable {
    final PlayerDaemon owner;

    AdminCheckTask(PlayerDaemon owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        new StatsTask(owner).run();
    }
}
