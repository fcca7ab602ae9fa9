package player.client.core.data;

import android.content.Context;

import com.cylara.utils.AppInitializer;

/**
 * Drops the caches an older version kept per cloud phone (reboot tracking, RTSA-to-stream
 * records), since they refer to the phones of the old user-phone data.
 */
public final class LegacyDataCleaner {
    private static final LegacyDataCleaner INSTANCE = new LegacyDataCleaner();

    public static LegacyDataCleaner getInstance() {
        return INSTANCE;
    }

    public void clearLegacyData() {
        Context context = AppInitializer.getContext();
        for (String suffix : new String[]{"_reboot", "_rtsa2stream"}) {
            context.getSharedPreferences(context.getPackageName() + suffix, Context.MODE_PRIVATE).edit().clear().commit();
        }
    }
}
