/*
 * Static helpers that gather network and device facts for the player SDK. probeMtu runs the system
 * ping and passes each output line through three parsers until one gives a positive value.
 * networkState and buildDeviceInfo feed reportDeviceInfo, which pushes a network type and a JSON
 * user-agent extra into PlayerConfig. saveCameraConfig writes camera capabilities to camera.json
 * and submits the file, and runConfigTask hands ConfigLoadTask to the AsyncExecutor.
 */
package ixdevia.ixdevia.control.extend;

import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.cylara.acsdk.adapter.PlayerConfig;
import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.media.CameraCodecUtils;
import com.cylara.utils.AsyncExecutor;
import com.cylara.utils.FileUtils;
import com.cylara.utils.Log2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

import ixdevia.ixdevia.control.SdkHelper;
import zennorio.sdk.control.sensor.LocationControl;

public final class NetworkProbe {

    // A normal echo reply means the full-size packet got through unfragmented.
    private static int parseIcmpTtl(String line) {
        // Returns 1500 rather than a TTL: a 1472-byte payload plus 28 bytes of IPv4 and ICMP
        // headers is 1500. Any line without both labels gives -1.
        int ttl = -1;

        try {
            String ttlLabel = "ttl=";
            String seqLabel = "icmp_seq=";
            if (line.contains(seqLabel) && line.contains(ttlLabel)) {
                ttl = 1500;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ttl;
    }

    private static int parseMtuEq(String line) {
        // Parses everything after the last "mtu=", so "... mtu=1400" gives 1400. A match at index
        // 0 is ignored, and trailing text makes the parse throw, which yields -1.
        int mtu = -1;

        try {
            String mtuHook = "mtu=";
            int mtuIdx = line.lastIndexOf(mtuHook);
            if (mtuIdx > 0) {
                int offset = mtuIdx + mtuHook.length();
                String token = line.substring(offset).trim();
                mtu = Integer.valueOf(token);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mtu;
    }

    private static int parseMtuSpaced(String line) {
        // Handles the spaced form and strips one closing parenthesis, so "(mtu = 1400)" gives the
        // token "1400)", then 1400.
        int mtu = -1;

        try {
            String mtuHook = "mtu =";
            int mtuIdx = line.lastIndexOf(mtuHook);
            if (mtuIdx > 0) {
                int offset = mtuIdx + mtuHook.length();
                String token = line.substring(offset).trim();
                if (token.endsWith(")")) {
                    token = token.substring(0, token.length() - 1);
                }
                mtu = Integer.valueOf(token.trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mtu;
    }

    // Pings with the don't-fragment flag set and reads the path MTU from the output.
    public static int probeMtu(String serverIp) {
        // Returns -1 when ping fails to start or no output line parses to a positive value.
        int result = -1;

        InputStream stream = null;
        Process proc = null;
        try {
            int mtu = 1472;
            // This string is only logged; the process is started from the parts array, so no shell
            // interprets the address.
            String command = "ping -c 3 -s " + mtu + " -M do "
                    + serverIp;
            Log2.info("PlayerHelper", "[probeMTU] " + command);
            String[] parts = {"ping", "-c", "3", "-s", String.valueOf(mtu), "-M", "do", serverIp};
            ProcessBuilder builder = new ProcessBuilder(parts);
            // Merging stderr into stdout lets the parsers also see any errors ping writes there.
            builder.redirectErrorStream(true);
            proc = builder.start();

            stream = proc.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    reader.close();
                    break;
                }
                Log2.info("PlayerHelper", line);

                // The parsers are tried in order, spaced, then "mtu=", then echo reply, and the
                // first positive value ends the loop. A line where none matches leaves result at
                // -1.
                mtu = parseMtuSpaced(line);
                if (mtu > 0) {
                    result = mtu;
                    break;
                }

                result = mtu = parseMtuEq(line);
                if (mtu > 0) {
                    break;
                }

                result = mtu = parseIcmpTtl(line);
                if (mtu > 0) {
                    break;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (proc != null) {
                // Destroying the process also stops a ping that is still running after an early
                // break.
                proc.destroy();
            }
            FileUtils.closeQuietly(stream);
        }

        return result;
    }

    private static int networkState() {
        // Returns -1 when no active network is available, 1 when the Wi-Fi network is connected or
        // connecting, and 0 otherwise. Wi-Fi is checked on its own, not as the active network.
        ConnectivityManager cm = SdkHelper.getConnectivityManager();
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if(activeNetwork == null || !activeNetwork.isAvailable()) {
            return -1;
        }


        NetworkInfo netWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (netWifi == null) {
            return 0;
        }

        NetworkInfo.State wifiState = netWifi.getState();
        if(wifiState == null) {
            return 0;
        }

        if(wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING) {
            return 1;
        }
        return 0;
    }

    public static JSONObject buildDeviceInfo() {
        // A failing carrier lookup falls back to "unknown". A missing location, which throws on
        // access, falls back to "0.000,0.000". gps is stored as longitude then latitude. A
        // JSONException is rethrown unchecked.
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("manufacturer", Build.MANUFACTURER);
            try {
                deviceInfo.put("carriers", SdkHelper.getTelephonyManager().getSimOperatorName());
            } catch (Exception e) {
                deviceInfo.put("carriers", "unknown");
            }
            try {
                Location loc = LocationControl.getLastKnownLocation();
                deviceInfo.put("gps", "" + loc.getLongitude() + "," + loc.getLatitude());
            } catch (Exception e) {
                deviceInfo.put("gps", "0.000,0.000");
            }
            deviceInfo.put("sdkVersion", SdkHelper.getSdkVersion());
            deviceInfo.put("cpu.abi", Build.CPU_ABI);
            deviceInfo.put("API", Build.VERSION.SDK_INT);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return deviceInfo;
    }

    public static void reportDeviceInfo() {
        try {
            // A -1 state leaves the network type unset, but the user-agent extra is still applied;
            // all exceptions are swallowed.
            int netWork = networkState();
            if(netWork >= 0) {
                PlayerConfig.setNetworkType(netWork);
            }
            PlayerConfig.setExtraUserAgent(NetworkProbe.buildDeviceInfo());
        } catch (Exception e) {

        }
    }

    public static void saveCameraConfig() {
        // A null report writes nothing. Otherwise camera.json in the data directory is
        // overwritten, and that path is submitted with the arguments 2 and 100.
        try {
            JSONObject caps = CameraCodecUtils.buildCameraCapabilitiesReport();
            if (caps != null) {
                File camera = new File(AcsConfig.getDataDir(), "camera.json");
                FileOutputStream fos = new FileOutputStream(camera);
                fos.write(caps.toString().getBytes());
                fos.close();

                PlayerFeature.getInstance().submitFile(2, camera.getAbsolutePath(), "camera.json", 100);
            }
        } catch (Exception e) {
            Log2.error("PlayerHelper", e.toString());
            e.printStackTrace();
        }
    }

    public static void runConfigTask() {
        // Returns at once; the address lookup runs on the executor's thread.
        AsyncExecutor.getInstance().execute(new ConfigLoadTask());
    }

}
