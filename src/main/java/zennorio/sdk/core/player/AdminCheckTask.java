package zennorio.sdk.core.player;

/**
 * Runs for the room admin (or slot 0) once connected: the admin's camera capabilities go to the
 * cloud phone, as CameraReportTask sends them.
 */
class AdminCheckTask extends CameraReportTask {

    AdminCheckTask(PlayerDaemon owner) {
        super(owner);
    }
}
