package zennorio.sdk.control.sensor;

import android.location.Location;
import android.location.LocationListener;

/**
 * Wakes probeLocation's wait as soon as the first fix arrives.
 */
class WaitingLocationListener implements LocationListener {
    final Object lock;

    WaitingLocationListener(Object lock) {
        this.lock = lock;
    }

    @Override
    public void onLocationChanged(Location location) {
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
