/*
 * Turns a map of named Bundles into one JSON object under a single preference key, and rebuilds it
 * from there, through one shared instance. Each top-level JSON key is a map name, and its value is
 * an object holding that Bundle's fields. save writes the long suffix, and load reads the JSON
 * types back into typed Bundle puts. A failure partway through either direction keeps whatever was
 * done up to that point.
 */
package internal.client.core.cache;

import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Keeps a map of Bundles in one preference value as JSON. Only String, int, long and boolean
 * values are kept; a long is written with the suffix "L" so it reads back as a long.
 */
public final class BundleCacheHelper {
    private static final BundleCacheHelper INSTANCE = new BundleCacheHelper();

    public static BundleCacheHelper getInstance() {
        return INSTANCE;
    }

    public Map<String, Bundle> load(SharedPreferences prefs, String key) {
        Map<String, Bundle> map = new ConcurrentHashMap<>();
        try {
            // A missing key reads as an empty object, which gives an empty map.
            JSONObject root = new JSONObject(prefs.getString(key, "{}"));
            for (Iterator<String> it = root.keys(); it.hasNext(); ) {
                String name = it.next();
                // getJSONObject throws if an entry is not an object; the catch then returns the
                // entries already put.
                JSONObject item = root.getJSONObject(name);
                Bundle bundle = new Bundle();
                for (Iterator<String> fields = item.keys(); fields.hasNext(); ) {
                    String field = fields.next();
                    Object value = item.get(field);
                    if (value instanceof Boolean) {
                        bundle.putBoolean(field, (Boolean) value);
                    } else if (value instanceof Integer) {
                        bundle.putInt(field, (Integer) value);
                    } else if (value instanceof String && ((String) value).matches("-?\\d+L")) {
                        String text = (String) value;
                        bundle.putLong(field, Long.parseLong(text.substring(0, text.length() - 1)));
                    } else {
                        // Everything else, including doubles and JSON null, is stored as its text,
                        // so null comes back as the string "null".
                        bundle.putString(field, String.valueOf(value));
                    }
                }
                map.put(name, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    public void save(SharedPreferences prefs, String key, Map<String, Bundle> map) {
        JSONObject root = new JSONObject();
        try {
            for (Map.Entry<String, Bundle> entry : map.entrySet()) {
                JSONObject item = new JSONObject();
                Bundle bundle = entry.getValue();
                for (String field : bundle.keySet()) {
                    Object value = bundle.get(field);
                    // A long 5 is written as the string "5L"; every other value goes in as it is.
                    item.put(field, value instanceof Long ? value + "L" : value);
                }
                root.put(entry.getKey(), item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // commit writes at once and blocks until the value is stored, so a load that follows sees
        // it.
        prefs.edit().putString(key, root.toString()).commit();
    }
}
