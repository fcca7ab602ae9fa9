/*
 * Typed read and write over one private preference file, "cs_preference_file". The runtime type of
 * the value on save, or of the default on read, picks the accessor. A key must therefore be read
 * with a default of the type it was saved with, or SharedPreferences throws ClassCastException.
 * Other types, such as Double or null, raise IllegalArgumentException.
 */
package rendavik.cs.com.rendavik.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceUtil {
    public static void savePreference(Context context, String key, Object value) {
        SharedPreferences preferences = context.getSharedPreferences(
                "cs_preference_file", Context.MODE_PRIVATE);// preference文件名，private私有
        SharedPreferences.Editor edit = preferences.edit();
        if (value instanceof Integer) {
            edit.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            edit.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            edit.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            edit.putBoolean(key, (Boolean) value);
        } else if (value instanceof String) {
            edit.putString(key, String.valueOf(value));
        } else {
            throw new IllegalArgumentException("不能存储这种类型");
        }
        // commit writes synchronously, so the value is on disk before the method returns.
        edit.commit();
    }

    /**
     * The result is boxed according to the default; for example, getPreference(ctx, "loginUrl",
     * "") returns a String that the caller casts.
     */
    public static Object getPreference(Context context, String key,
                                       Object defaultValue) {

        SharedPreferences preferences = context.getSharedPreferences(
                "cs_preference_file", Context.MODE_PRIVATE);
        if (defaultValue instanceof Integer) {
            return preferences.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return preferences.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return preferences.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return preferences.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof String) {
            return preferences.getString(key, String.valueOf(defaultValue));
        } else {
            throw new IllegalArgumentException("不能得到这种类型");
        }
    }

}
