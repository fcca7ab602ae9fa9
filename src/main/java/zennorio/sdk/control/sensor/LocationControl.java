/*
 * Reads device location and cell identity through managers obtained from SdkHelper. Each location
 * path asks resolveProvider for the best enabled coarse, low-power provider and stops when none is
 * returned. Static methods serve one-off needs: reading the cached fix, starting a background
 * LocationProbeTask when none is cached, and reportCellInfo, which fills a six-element float array
 * and passes it to AcsInputEx.handleCellInfo. An instance holds one continuous update
 * subscription, started through startUpdates and applyUpdate. Its updatesRequested flag decides
 * whether stopUpdates and notifyCurrentLocation act.
 */
package zennorio.sdk.control.sensor;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.utils.AsyncExecutor;
import com.cylara.utils.Logger;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ixdevia.ixdevia.control.SdkHelper;

public final class LocationControl {
    /**
     * Set only after a provider is found for an "open" event and cleared by stopUpdates. It is a
     * plain field with no synchronization.
     */
    private boolean updatesRequested = false;

    // A cell counts as found once both its area code and cell id are set.
    private static boolean hasValidCell(float[] cellInfoValues) {
        return cellInfoValues[3] > 0.0f && cellInfoValues[4] > 0.0f;
    }

    public static boolean hasLocationPermission() {
        String[] permissions = SdkHelper.getLocationPermissions();
        return SdkHelper.checkPermissions(permissions);
    }

    /**
     * Returns null when there is no manager, no enabled provider, or any exception, including a
     * missing permission, because this method does not check permission itself.
     */
    public static Location getLastKnownLocation() {
        try {
            LocationManager locationManager = SdkHelper.getLocationManager();
            if (locationManager == null) {
                return null;
            }
            String provider = resolveProvider(locationManager);
            if (!TextUtils.isEmpty(provider)) {
                return locationManager.getLastKnownLocation(provider);
            }
        } catch (Exception e) {
            Logger.error("LocationControl", e.toString());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Acts only with permission and when no fix is cached. The probe then runs on AsyncExecutor,
     * so the caller does not wait for it.
     */
    public static void requestFix() {
        if (hasLocationPermission()) {
            try {
                LocationManager locationManager = SdkHelper.getLocationManager();
                if (locationManager == null) {
                    return;
                }
                String provider = resolveProvider(locationManager);
                if (!TextUtils.isEmpty(provider) && locationManager.getLastKnownLocation(provider) == null) {
                    AsyncExecutor.getInstance().execute(new LocationProbeTask(locationManager));
                }
            } catch (Exception e) {
                Logger.error("LocationControl", e.toString());
                e.printStackTrace();
            }
        }
    }

    // Requests updates briefly and waits up to five seconds for a first fix.
    static void probeLocation(LocationManager manager) {
        // The listener is bound to the main looper, so this must not run on the main thread:
        // waiting there would keep the listener from being called until the wait ends.
        Object locationLock = new Object();
        LocationListener listener = new WaitingLocationListener(locationLock);
        long then = SystemClock.uptimeMillis();
        String provider = resolveProvider(manager);
        if (TextUtils.isEmpty(provider)) {
            return;
        }
        manager.requestLocationUpdates(provider, 2000L, 10.0f, listener, Looper.getMainLooper());
        synchronized (locationLock) {
            try {
                // The wait ends early when the lock is notified. An interrupt is swallowed and
                // treated like a timeout.
                locationLock.wait(5000L);
            } catch (Exception e) {
            }
        }
        // Reads the cache whether or not a fix arrived, then removes the listener. The result is
        // only logged, together with the elapsed time.
        Location location = manager.getLastKnownLocation(provider);
        manager.removeUpdates(listener);
        long dt = SystemClock.uptimeMillis() - then;
        Logger.info("LocationControl", "t=" + dt + ", getLastKnownLocation=" + location);
    }

    public static void reportCellInfo() {
        // getAllCellInfo needs API 17, so older devices report nothing.
        if (Build.VERSION.SDK_INT < 17) {
            return;
        }
        TelephonyManager telephonyManager = SdkHelper.getTelephonyManager();
        // The operator string is split into MCC and MNC: "46001" gives 460 and 1, and the integer
        // parse drops the MNC's leading zero.
        String operator = telephonyManager.getNetworkOperator();
        // Nothing is reported without an operator or the fine location permission.
        if (TextUtils.isEmpty(operator) || !SdkHelper.checkPermissions("android.permission.ACCESS_FINE_LOCATION")) {
            return;
        }
        int phoneType = telephonyManager.getPhoneType();
        CellLocation cellLocation = telephonyManager.getCellLocation();
        StringBuilder sb = new StringBuilder();
        sb.append("phoneType:").append(phoneType);
        if (cellLocation != null) {
            sb.append(", ").append(cellLocation.getClass().getSimpleName());
        }
        // Layout: type, mcc, mnc, area code, cell id, extra id.
        float[] cellInfoValues = new float[6];
        // Seeded from the phone type and operator so the array holds values even when no
        // registered cell is found. Indexes 3 to 5 start at 0.
        cellInfoValues[0] = phoneType;
        cellInfoValues[1] = Integer.valueOf(operator.substring(0, 3)).intValue();
        cellInfoValues[2] = Integer.valueOf(operator.substring(3)).intValue();
        List<CellInfo> allCellInfo = telephonyManager.getAllCellInfo();
        // A null list counts as empty. The check at the top stops at the first registered cell
        // that gave a positive area code and cell id. Unregistered cells are skipped, and a
        // registered cell with non-positive values lets later cells overwrite it.
        for (CellInfo cellInfo : allCellInfo != null ? allCellInfo : Collections.<CellInfo>emptyList()) {
            if (hasValidCell(cellInfoValues)) {
                break;
            }
            if (cellInfo.isRegistered()) {
                sb.append(", ").append(cellInfo.getClass().getSimpleName());
                if (cellInfo instanceof CellInfoGsm) {
                    CellIdentityGsm identity = ((CellInfoGsm) cellInfo).getCellIdentity();
                    // GSM, LTE, WCDMA and NR all write type 1, while CDMA writes 2. CDMA keeps the
                    // operator MCC/MNC and puts the base station id in index 5, which only CDMA
                    // and NR set.
                    cellInfoValues[0] = 1.0f;
                    cellInfoValues[1] = identity.getMcc();
                    cellInfoValues[2] = identity.getMnc();
                    cellInfoValues[3] = identity.getLac();
                    cellInfoValues[4] = identity.getCid();
                } else if (cellInfo instanceof CellInfoCdma) {
                    CellIdentityCdma identity2 = ((CellInfoCdma) cellInfo).getCellIdentity();
                    cellInfoValues[0] = 2.0f;
                    cellInfoValues[3] = identity2.getSystemId();
                    cellInfoValues[4] = identity2.getNetworkId();
                    cellInfoValues[5] = identity2.getBasestationId();
                } else if (cellInfo instanceof CellInfoLte) {
                    CellIdentityLte identity3 = ((CellInfoLte) cellInfo).getCellIdentity();
                    cellInfoValues[0] = 1.0f;
                    cellInfoValues[1] = identity3.getMcc();
                    cellInfoValues[2] = identity3.getMnc();
                    cellInfoValues[3] = identity3.getTac();
                    cellInfoValues[4] = identity3.getCi();
                } else if (cellInfo instanceof CellInfoWcdma) {
                    CellIdentityWcdma identity4 = ((CellInfoWcdma) cellInfo).getCellIdentity();
                    cellInfoValues[0] = 1.0f;
                    cellInfoValues[1] = identity4.getMcc();
                    cellInfoValues[2] = identity4.getMnc();
                    cellInfoValues[3] = identity4.getLac();
                    cellInfoValues[4] = identity4.getCid();
                } else if (Build.VERSION.SDK_INT >= 29 && (cellInfo instanceof CellInfoNr)) {
                    CellIdentityNr identity5 = (CellIdentityNr) ((CellInfoNr) cellInfo).getCellIdentity();
                    cellInfoValues[0] = 1.0f;
                    cellInfoValues[1] = Float.valueOf(identity5.getMccString()).floatValue();
                    cellInfoValues[2] = Float.valueOf(identity5.getMncString()).floatValue();
                    cellInfoValues[3] = identity5.getTac();
                    cellInfoValues[4] = identity5.getPci();
                    cellInfoValues[5] = (float) identity5.getNci();
                }
            }
        }
        // Fall back to the legacy cell location API.
        if (!hasValidCell(cellInfoValues)) {
            // MCC/MNC are reset because an earlier cell may have overwritten them. Phone types
            // other than 1 and 2, or a missing legacy location, keep whatever area and cell values
            // the loop left.
            cellInfoValues[0] = phoneType;
            cellInfoValues[1] = Integer.valueOf(operator.substring(0, 3)).intValue();
            cellInfoValues[2] = Integer.valueOf(operator.substring(3)).intValue();
            // The casts rely on phone type 1 pairing with GsmCellLocation and type 2 with
            // CdmaCellLocation.
            if (phoneType == 1 && cellLocation != null) {
                GsmCellLocation gsmLoc = (GsmCellLocation) cellLocation;
                cellInfoValues[3] = gsmLoc.getLac();
                cellInfoValues[4] = gsmLoc.getCid();
            } else if (phoneType == 2 && cellLocation != null) {
                CdmaCellLocation cdmaLoc = (CdmaCellLocation) cellLocation;
                cellInfoValues[3] = cdmaLoc.getSystemId();
                cellInfoValues[4] = cdmaLoc.getNetworkId();
                cellInfoValues[5] = cdmaLoc.getBaseStationId();
            }
            // Logged with the full class name, unlike the simple names logged earlier.
            if (cellLocation != null) {
                sb.append(", ").append(cellLocation.getClass().getName());
            }
        }
        Logger.info("LocationControl", sb.toString());
        // The type code is passed both on its own and as element 0 of the array.
        AcsInputEx.handleCellInfo((int) cellInfoValues[0], cellInfoValues);
    }

    /**
     * Logs the enabled state of gps, network and passive on every call. Accuracy 2 is
     * Criteria.ACCURACY_COARSE and power 1 is Criteria.POWER_LOW. With enabledOnly true,
     * getBestProvider can return null, which each caller checks with TextUtils.isEmpty.
     */
    private static String resolveProvider(LocationManager manager) {
        Logger.info("LocationControl", "isProviderEnabled(gps) = " + manager.isProviderEnabled("gps"));
        Logger.info("LocationControl", "isProviderEnabled(network) = " + manager.isProviderEnabled("network"));
        Logger.info("LocationControl", "isProviderEnabled(passive) = " + manager.isProviderEnabled("passive"));
        Criteria criteria = new Criteria();
        criteria.setAccuracy(2);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        criteria.setPowerRequirement(1);
        return manager.getBestProvider(criteria, true);
    }

    /**
     * Handles "open" and "close" events; any other event does nothing, and a missing "event" key
     * rethrows the JSONException unchecked. "open" defaults to 1000 ms and 1 m between updates.
     * "close" removes updates only when "activated" is 0 or below, with an absent value counting
     * as 0; a positive count only logs.
     */
    final void applyUpdate(JSONObject config, LocationListener listener) {
        try {
            String callbackName = config.getString("event");
            int activated = config.optInt("activated");
            if (callbackName.equals("open")) {
                int minTime = config.optInt("minTime", 1000);
                int minDistance = config.optInt("minDistance", 1);
                LocationManager manager = SdkHelper.getLocationManager();
                if (manager == null) {
                    return;
                }
                String provider = resolveProvider(manager);
                if (TextUtils.isEmpty(provider)) {
                    return;
                }
                this.updatesRequested = true;
                // This overload takes no Looper, so it delivers on the calling thread's looper and
                // needs a thread that has one.
                manager.requestLocationUpdates(provider, minTime, minDistance, listener);
                Logger.info("LocationControl", "[requestLocationUpdates] provider=" + provider);
                Location currentLocation = manager.getLastKnownLocation(provider);
                // The listener is called at once with the cached fix, which may be null, so the
                // listener must accept null.
                listener.onLocationChanged(currentLocation);
            } else if (callbackName.equals("close")) {
                if (activated <= 0) {
                    stopUpdates(listener);
                } else {
                    Logger.info("LocationControl", "[close] activated=" + activated);
                }
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Without permission, the config and listener are handed to a LocationCallback while SdkHelper
     * requests the permissions.
     */
    public void startUpdates(JSONObject config, LocationListener listener) {
        if (hasLocationPermission()) {
            applyUpdate(config, listener);
        } else {
            String[] permissions = SdkHelper.getLocationPermissions();
            SdkHelper.requestPermissions(new LocationCallback(this, config, listener), permissions);
        }
    }

    public void stopUpdates(LocationListener listener) {
        // The flag makes repeated calls remove the listener at most once per "open".
        if (this.updatesRequested) {
            this.updatesRequested = false;
            LocationManager locationManager = SdkHelper.getLocationManager();
            locationManager.removeUpdates(listener);
            Logger.info("LocationControl", "LocationManager.removeUpdates()");
        }
    }

    /**
     * Pushes the cached fix, possibly null, to the listener. Does nothing unless updates were
     * requested.
     */
    public void notifyCurrentLocation(LocationListener listener) {
        if (!this.updatesRequested) {
            return;
        }
        LocationManager locationManager = SdkHelper.getLocationManager();
        if (locationManager == null) {
            return;
        }
        String provider = resolveProvider(locationManager);
        if (TextUtils.isEmpty(provider)) {
            return;
        }
        Location currentLocation = locationManager.getLastKnownLocation(provider);
        listener.onLocationChanged(currentLocation);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
