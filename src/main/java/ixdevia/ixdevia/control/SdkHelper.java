/*
 * Static access point for the app-wide pieces the SDK needs: Android system services, a
 * preferences file, permission checks and requests, and the startup of native code and logging.
 * The services and the shared SdkSettings live in a nested holder class that the JVM initializes
 * once, on the first getter that touches it, so AppInitializer must already hold a context by
 * then. initEngine picks a log directory, starts log capture for the main or another process, then
 * initializes the native engine; startNative sets up logging around loading the native libraries.
 */
package ixdevia.ixdevia.control;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.huawei.rtsa.IHRTSAEngine;
import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.JniNative;
import com.cylara.acsdk.widget.PermissionCallback;
import com.cylara.acsdk.widget.PermissionHelper;
import com.cylara.utils.AppInitializer;
import com.cylara.utils.BSLog;

import java.io.File;

import ixdevia.ixdevia.control.extend.LogcatHelper;
import zennorio.sdk.control.sensor.SensorControl;

public final class SdkHelper {
    private static final String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] MIC_CAMERA_PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA};
    private static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    public static AudioManager getAudioManager() {
        return SdkHelper.ServiceHolder.audioManager;
    }

    public static SdkSettings getSdkSettings() {
        return ServiceHolder.config;
    }

    public static ConnectivityManager getConnectivityManager() {
        return SdkHelper.ServiceHolder.connectivityManager;
    }

    public static LocationManager getLocationManager() {
        return ServiceHolder.locationManager;
    }

    /**
     * The permission getters hand out these static arrays themselves, not copies, so a caller that
     * writes into one changes it for every later caller.
     */
    public static String[] getLocationPermissions() {
        return LOCATION_PERMISSIONS;
    }

    public static String[] getMicPermissions() {
        return MIC_CAMERA_PERMISSIONS;
    }

    public static SensorManager getSensorManager() {
        return SdkHelper.ServiceHolder.sensorManager;
    }

    /**
     * Opens the private preferences file named after the app's package on each call; getSdkVersion
     * and setSdkVersion both go through it.
     */
    public static SharedPreferences getPreferences() {
        Context context = AppInitializer.getContext();
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static TelephonyManager getTelephonyManager() {
        return SdkHelper.ServiceHolder.telephonyManager;
    }

    /**
     * Falls back to "0.0" until setSdkVersion has stored a value.
     */
    public static String getSdkVersion() {
        return getPreferences().getString("sdkVersion", "0.0");
    }

    /**
     * Default logging is set up before the native libraries load, and the level is set to 4 only
     * after loading.
     */
    public static void startNative(Context context, File logDir) {
        BSLog.setupDefault();
        JniNative.loadLibraries(context, logDir);
        BSLog.setLevel(4);
    }

    public static boolean checkPermissions(String... perms) {
        return PermissionHelper.hasPermissions(AppInitializer.getContext(), perms);
    }

    /**
     * commit() writes synchronously on the calling thread; its success flag is ignored.
     */
    public static void setSdkVersion(String sdkVersion) {
        getPreferences().edit().putString("sdkVersion", sdkVersion).commit();
    }

    /**
     * A null logDir falls back to the app's external files directory, which is created with its
     * parents if missing; the mkdirs result is not checked.
     */
    public static void initEngine(Context context, File logDir, boolean isMain) {
        if (logDir == null) {
            logDir = context.getExternalFilesDir("");
        }

        if (!logDir.exists()) {
            logDir.mkdirs();
        }

        // The main process clears the logcat buffer and captures it to a file, other processes log
        // through a file logger instead; both paths prune old logs first.
        if (isMain) {
            LogcatHelper.startLogcat(logDir, true);
        } else {
            LogcatHelper.startFileLogger(logDir);
        }

        // Classes are initialized before nativeInit, which gets the log directory and the cache
        // directory; asset extraction also targets the cache directory.
        JniNative.initClasses();
        JniNative.nativeInit(logDir.getAbsolutePath(), context.getCacheDir().getAbsolutePath());
        SensorControl.setEnabled(true);
        AcsConfigEx.setVdecOptimize(1);
        AcsConfigEx.setSocketType(2, 6);
        IHRTSAEngine.extractAssets(context, context.getCacheDir().getAbsolutePath());
    }

    public static void requestPermissions(PermissionCallback callback, String... perms) {
        PermissionHelper.requestPermissions(AppInitializer.getContext(), callback, perms);
    }

    /**
     * Holder idiom: none of these fields is created until a getter first reads one, and class
     * initialization makes that happen once even with several threads. Wifi, audio and telephony
     * services come from the application context, the others from the context as returned.
     */
    private static class ServiceHolder {
        private static final LocationManager locationManager =
                (LocationManager) AppInitializer.getContext().getSystemService(Context.LOCATION_SERVICE);
        private static final ConnectivityManager connectivityManager =
                (ConnectivityManager) AppInitializer.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        private static final SensorManager sensorManager =
                (SensorManager) AppInitializer.getContext().getSystemService(Context.SENSOR_SERVICE);
        private static final PackageManager packageManager = AppInitializer.getContext().getPackageManager();
        private static final WifiManager wifiManager = (WifiManager) AppInitializer.getContext().
                getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        private static final AudioManager audioManager = (AudioManager) AppInitializer.getContext()
                .getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        private static final TelephonyManager telephonyManager = (TelephonyManager)
                AppInitializer.getContext().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        private static final SdkSettings config = new SdkSettings();
    }
}
