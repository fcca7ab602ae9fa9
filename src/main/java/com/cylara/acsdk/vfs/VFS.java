package com.cylara.acsdk.vfs;

import android.content.Context;

import com.cylara.utils.FileUtils;
import com.cylara.utils.Log2;

import java.io.File;

/**
 * Loads native libraries that the package carries as assets ("<ABI>/lib<name>.so"). An asset is
 * extracted into a directory and loaded from there; a library the package does not carry as an
 * asset is loaded by name from the native library path instead.
 */
public final class VFS {
    /**
     * Extracts into the app's private "vfs" directory and loads each library.
     */
    public static void loadLibsForAbi(Context ctx, String[] assetPaths, boolean overwrite) {
        loadLibs(ctx, assetPaths, ctx.getDir("vfs", Context.MODE_PRIVATE), overwrite);
    }

    /**
     * Loads each library from dir; only a library missing there is extracted first.
     */
    public static void loadLibsFromDir(Context ctx, String[] assetPaths, File dir, boolean overwrite) {
        loadLibs(ctx, assetPaths, dir, overwrite);
    }

    /**
     * Extracts into dir, replacing what is there, and loads each library.
     */
    public static void extractAndInitForAbi(Context ctx, String[] assetPaths, File dir, boolean overwrite) {
        loadLibs(ctx, assetPaths, dir, true);
    }

    private static void loadLibs(Context ctx, String[] assetPaths, File dir, boolean overwrite) {
        for (String path : assetPaths) {
            String name = new File(path).getName();
            File file = new File(dir, name);
            if ((overwrite || !file.exists()) && !FileUtils.copyAssetsFile(ctx, path, dir.getPath()))
                file = null;
            if (file != null && file.exists()) {
                System.load(file.getPath());
            } else {
                // "libyuv.so" -> "yuv"
                System.loadLibrary(name.substring(3, name.length() - 3));
            }
            Log2.info("VFS", "loaded " + path);
        }
    }
}
