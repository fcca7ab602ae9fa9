/*
 * Runs LocationControl.probeLocation for one LocationManager on a background thread; requestFix
 * starts it.
 */
package zennorio.sdk.control.sensor;

import android.location.LocationManager;

import com.cylara.utils.Logger;

class LocationProbeTask implements Runnable {
    final LocationManager manager;

    LocationProbeTask(LocationManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            // Failures are logged so that they do not escape into the executor.
            LocationControl.probeLocation(this.manager);
        } catch (Exception e) {
            Logger.error("LocationControl", e.toString());
            e.printStackTrace();
        }
    }
}
