package com.cylara.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips files into one archive; a failed archive is deleted.
 */
public class ZipUtils {
    private static final String TAG = "ZipUtils";

    public boolean zip(File source, File target) {
        return zipFiles(new File[]{source}, target);
    }

    public boolean zipFiles(File[] sources, File target) {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
            byte[] buffer = new byte[8192];
            for (File source : sources) {
                out.putNextEntry(new ZipEntry(source.getName()));
                try (InputStream in = new FileInputStream(source)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                out.closeEntry();
            }
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "zip " + target + ": " + e);
            target.delete();
            return false;
        }
    }
}
