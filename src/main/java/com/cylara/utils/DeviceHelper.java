/*
 * Works out identifiers and addresses for the device. It does this by listing the IPv4 addresses
 * of network interfaces whose names match a fixed prefix list, each turned into an "&"-separated
 * entry that carries the MAC in its second field and the IP in its third. getLocalIp and
 * getFirstMacAddress read those fields, getWifiIpAddress falls back to getLocalIp, and getBoxId
 * falls back to getFirstMacAddress. getBoxId picks a MAC-shaped id from a system property, then a
 * global setting, then an interface MAC, then a random UUID, and writes it back to the property.
 * BoxIdHolder computes that id once, the first time getCachedBoxId is called.
 * replaceNativeLibraryDir uses reflection to swap the app's native library directory inside its
 * class loader.
 */
package com.cylara.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public final class DeviceHelper {

    public static String getLocalIp() {

        List<String> addresses = listLocalAddresses();

        if (addresses != null && !addresses.isEmpty()) {
            return addresses.get(0).split("&")[2];
        }
        return "0.0.0.0";

    }

    /**
     * Interface names arrive here lower-cased, so the prefixes must be lower-case to match.
     */
    private static boolean isAllowedInterface(String name) {
        for (String prefix : interfacePrefixes) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefers the Wi-Fi connection's IP and falls back to getLocalIp when the Wi-Fi value is
     * unusable.
     */
    public static String getWifiIpAddress(Context context) {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = (manager == null) ? null : manager.getConnectionInfo();

        String ipAddress;
        // WifiInfo reports 0 when there is no address, so only a positive value is formatted.
        if (info != null && info.getIpAddress() > 0) {
            int ip = info.getIpAddress();

            // The int stores the first octet in its lowest byte, so 0x0100A8C0 yields the
            // arguments 192, 168, 0, 1 in that order.
            ipAddress = String.format("", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
        } else {
            ipAddress = "0.0.0.0";
        }

        if (ipAddress.contains("0.0.0.0") || ipAddress.contains("") || ipAddress.contains("localhost")) {
            ipAddress = getLocalIp();
        }

        return ipAddress;
    }

    /**
     * The first call triggers BoxIdHolder's initialization, so the id is computed once and then
     * reused for the life of the process.
     */
    public static String getCachedBoxId() {
        return BoxIdHolder.boxId;
    }


    /**
     * Synchronized so that concurrent callers don't race on reading and writing the persisted
     * property.
     */
    public static synchronized String getBoxId(Context context) {
        String boxId = "";
        try {

            // SystemProperties is a hidden platform class, so it is reached through reflection;
            // any failure there lands in the catch block below.
            Class<?> helper = ReflectUtils.findClass("android.os.SystemProperties");

            boxId = (String) ReflectUtils.invokeStaticMethod(helper, "get", new Object[]{"persist.sys.boxid", ""});
            // A property that already holds a MAC-shaped value skips this block and is returned at
            // the end unchanged.
            if (!isMacAddress(boxId)) {

                boxId = Settings.Global.getString(context.getContentResolver(), "gray_boxid");

                if (!isMacAddress(boxId)) {
                    boxId = getFirstMacAddress();
                    if (!isMacAddress(boxId)) {
                        boxId = UUID.randomUUID().toString();
                    }
                }

                // Persists the chosen id and then reads it back, so the caller gets whatever the
                // property actually holds after the write.
                ReflectUtils.invokeStaticMethod(helper, "set", new Object[]{"persist.sys.boxid", boxId});
                return (String) ReflectUtils.invokeStaticMethod(helper, "get", new Object[]{"persist.sys.boxid", boxId});
            }


        } catch (Throwable th) {
            th.printStackTrace();
            Logger.error("DeviceHelper", th.toString());
        }


        // Reached after an exception, or when the property held a valid id; a non-MAC value at
        // this point is replaced by an interface MAC.
        if (!isMacAddress(boxId)) {
            boxId = getFirstMacAddress();
        }


        return boxId;
    }


    /**
     * JVM class initialization is lazy and runs once, so getBoxId runs on first access to boxId;
     * AppInitializer must already hold a context by then.
     */
    private static class BoxIdHolder {
        private static final String boxId = getBoxId(AppInitializer.getContext());
    }


    /**
     * Precondition: the context's class loader must be a PathClassLoader, otherwise the cast
     * throws. Only the first entry equal to applicationInfo.nativeLibraryDir is replaced; if none
     * matches, nothing changes.
     */
    public static void replaceNativeLibraryDir(Context context, File directory) {

        final PathClassLoader loader = (PathClassLoader) context.getClassLoader();

        Object pathList = ReflectUtils.getField(loader, "pathList");

        Object nativeLibraryDirectories = ReflectUtils.getField(pathList, "nativeLibraryDirectories");

        final ApplicationInfo applicationInfo = context.getApplicationInfo();


        // The field's type differs between platform versions: it may be a List of File or a File
        // array, so both forms are handled in place.
        if (nativeLibraryDirectories instanceof List) {
            List directories = (List) nativeLibraryDirectories;
            for (int i = 0; i < directories.size(); i++) {
                if (((File) directories.get(i)).getAbsolutePath().equals(applicationInfo.nativeLibraryDir)) {
                    directories.set(i, directory);
                    break;
                }
            }

        } else if (nativeLibraryDirectories instanceof File[]) {
            File[] directories = (File[]) nativeLibraryDirectories;
            for (int i = 0; i < directories.length; i++) {
                if (directories[i].getAbsolutePath().equals(applicationInfo.nativeLibraryDir)) {
                    directories[i] = directory;
                    break;
                }
            }
        }


        // Writes the possibly edited list or array back into the pathList object.
        ReflectUtils.setField(pathList, "nativeLibraryDirectories", nativeLibraryDirectories);
    }


    /**
     * Both objects are created while DeviceHelper's static fields are initialized, in textual
     * order.
     */
    private static final Object primaryProvider = ProviderFactory.newSecondaryProvider();
    private static final Object secondaryProvider = ProviderFactory.newPrimaryProvider();

    static class ProviderFactory {
        public static Object newPrimaryProvider() {
            return new NetworkProvider();
        }

        public static Object newSecondaryProvider() {
            return new WifiProvider();
        }
    }

    /**
     * Logs every candidate entry, then returns the MAC field of the preferred one, or "" when none
     * exists.
     */
    private static String getFirstMacAddress() {

        String macAddress = "";


        List<String> addresses = listLocalAddresses();


        if (addresses != null && !addresses.isEmpty()) {
            for (String address : addresses) {
                Logger.info("DeviceHelper", address);
            }

            macAddress = findPreferredAddress(addresses);
        }


        if (macAddress.isEmpty()) {
            return "";
        }

        return macAddress.split("&")[1];
    }


    /**
     * The order of this list sets priority in findPreferredAddress: earlier prefixes win.
     */
    private static final List<String> interfacePrefixes = defaultInterfacePrefixes();

    private static List<String> defaultInterfacePrefixes() {
        List<String> candidates = new ArrayList<>(10);
        candidates.add("wlan");
        candidates.add("");
        candidates.add("");
        candidates.add("");

        return candidates;
    }


    /**
     * Prefixes form the outer loop, so a "wlan" entry is chosen over any other entry regardless of
     * its position in the list.
     */
    private static String findPreferredAddress(List<String> addresses) {
        for (String prefix : interfacePrefixes) {
            for (String address : addresses) {
                if (address.startsWith(prefix)) {
                    return address;
                }
            }
        }
        return "";
    }

    /**
     * Returns one entry per qualifying address, so an interface with two IPv4 addresses gives two
     * entries. On SocketException the entries collected so far are returned, and the result is
     * never null.
     */
    public static List<String> listLocalAddresses() {
        List<String> addresses = new LinkedList<>();
        try {
            Enumeration interfaces = NetworkInterface.getNetworkInterfaces();

            NetworkInterface networkInterface;

            while (interfaces.hasMoreElements()) {
                networkInterface = (NetworkInterface) interfaces.nextElement();


                String name = networkInterface.getName().toLowerCase();
                if (!isAllowedInterface(name)) {
                    continue;
                }

                Enumeration inetAddresses = networkInterface.getInetAddresses();


                while (inetAddresses.hasMoreElements()) {
                    InetAddress netAddress = (InetAddress) inetAddresses.nextElement();


                    Logger.info("DeviceHelper", "[" + name + "]" + netAddress + ", isIpv4=" + isIpv4(netAddress) + ", isLoopbackAddress=" + netAddress.isLoopbackAddress() + ", isLinkLocalAddress=" + netAddress.isLinkLocalAddress());


                    // Only routable IPv4 addresses are kept; loopback, link-local and IPv6
                    // addresses are skipped.
                    if (netAddress.isLoopbackAddress() || netAddress.isLinkLocalAddress() || !isIpv4(netAddress)) {
                        continue;
                    }


                    byte[] mac = networkInterface.getHardwareAddress();
                    // Interfaces without a six-byte hardware address, such as virtual ones, give
                    // no entry.
                    if (mac == null || mac.length != 6) {
                        continue;
                    }

                    // The arguments are the interface name, the six MAC bytes and the host
                    // address, in that order; the readers split the result on "&".
                    String macAddress = String.format("",
                            name, mac[0], mac[1], mac[2], mac[3], mac[4], mac[5], netAddress.getHostAddress()
                    );


                    addresses.add(macAddress);
                }
            }
        } catch (SocketException e) {
            Logger.error("DeviceHelper", e.toString());
        }

        return addresses;
    }

    private static boolean isMacAddress(String text) {
        // Accepts any 17-character text with colons after every pair, for example
        // "aa:bb:cc:dd:ee:ff"; a 36-character UUID never matches.
        return text != null && Pattern.matches("..:..:..:..:..:..", text);
    }

    /**
     * Relies on InetAddress returning 4 raw bytes for IPv4 and 16 for IPv6.
     */
    private static boolean isIpv4(InetAddress address) {
        byte[] rawAddress = address.getAddress();
        // address is either a v4 in octet form, or v6
        return rawAddress != null && (rawAddress.length == 4);
    }
}
