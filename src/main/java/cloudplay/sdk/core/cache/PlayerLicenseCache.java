package cloudplay.sdk.core.cache;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Stream bundles of earlier launches, kept per cloud phone (userPhoneId, or userId without one)
 * for the fast start. A hit still needs the server's licence verify before it starts anything.
 */
public final class PlayerLicenseCache {
    private static final PlayerLicenseCache instance = new PlayerLicenseCache();
    private final Map<String, Bundle> bundles = new HashMap<>();

    public static PlayerLicenseCache getInstance() {
        return instance;
    }

    private static String keyOf(Bundle args) {
        String userPhoneId = args.getString("userPhoneId");
        return TextUtils.isEmpty(userPhoneId) ? args.getString("userId") : userPhoneId;
    }

    /**
     * True only for a bundle cached for this phone and the same package.
     */
    public synchronized boolean checkLicense(String pkgName, String userPhoneId) {
        Bundle cached = bundles.get(userPhoneId);
        return cached != null && !TextUtils.isEmpty(pkgName) && pkgName.equals(cached.getString("pkgName"));
    }

    /**
     * A copy, so the launch may add its trace keys without changing the cache.
     */
    public synchronized Bundle getCachedBundle(String userPhoneId) {
        Bundle cached = bundles.get(userPhoneId);
        return cached == null ? null : new Bundle(cached);
    }

    /**
     * Keeps a copy of bundle under the phone that args names.
     */
    public synchronized void save(Bundle args, Bundle bundle) {
        String key = keyOf(args);
        if (!TextUtils.isEmpty(key)) {
            bundles.put(key, new Bundle(bundle));
        }
    }

    public synchronized void invalidate(Bundle args) {
        if (args != null) {
            bundles.remove(keyOf(args));
        }
    }

    /**
     * Drops every entry when the SDK exits.
     */
    public synchronized void finish() {
        bundles.clear();
    }
}
