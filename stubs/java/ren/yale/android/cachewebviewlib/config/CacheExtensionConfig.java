package ren.yale.android.cachewebviewlib.config;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the WebView cache library's file-extension settings (not served): the global set
 * of extensions whose files would be cached.
 */
public class CacheExtensionConfig {

    private static final Set<String> GLOBAL = new HashSet<>();

    static {
        for (String ext : new String[]{"html", "htm", "js", "css", "png", "jpg", "jpeg", "gif", "webp", "svg", "ico", "woff", "ttf"}) {
            GLOBAL.add(ext);
        }
    }

    public static void addGlobalExtension(String ext) {
        synchronized (GLOBAL) {
            GLOBAL.add(ext.replace(".", "").toLowerCase());
        }
    }

    public static void removeGlobalExtension(String ext) {
        synchronized (GLOBAL) {
            GLOBAL.remove(ext.replace(".", "").toLowerCase());
        }
    }
}
