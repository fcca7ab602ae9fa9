/*
 * Looks up resource ids by name at runtime in the app's own package, with one method each for
 * layouts, drawables and view ids.
 */
package rendavik.cs.com.rendavik.util;

import android.content.Context;

/**
 * 按名称查找资源id
 */
public class ResourceUtil {

    public static int getLayoutId(Context context, String name) {
        // getIdentifier returns 0 when no resource of that name and type exists, so callers must
        // check for 0 before using the id.
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
