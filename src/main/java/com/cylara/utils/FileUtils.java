/*
 * Static file helpers: write a JSON object, close streams quietly, copy files and assets, and load
 * a native library shipped in assets. Failures are logged and reported as false instead of being
 * thrown.
 */
package com.cylara.utils;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import org.json.JSONObject;

public final class FileUtils {

    /**
     * The stream opened here is closed by the overload it is handed to.
     */
    public static boolean writeJson(File file, JSONObject json) {
        try {
            return writeJson(new FileOutputStream(file), json);
        } catch (FileNotFoundException exc) {
            Logger.error("FileHelper", exc.toString());
            return false;
        }
    }

    /**
     * Always closes the stream, on success or failure, so the caller must not use it afterwards.
     * The JSON text is encoded in the platform default charset.
     */
    public static boolean writeJson(OutputStream outputStream, JSONObject json) {
        try {
            outputStream.write(json.toString().getBytes());
        } catch (Exception exc) {
            Logger.error("FileHelper", exc.toString());
            return false;
        } finally {
            closeQuietly(outputStream);
        }
        return true;
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException exc) {
            Logger.error("FileHelper", exc.toString());
        }
    }

    /**
     * Copies the asset into a new cache subfolder with a random six-character name, loads it with
     * System.load, then deletes both. If the copy fails, nothing is loaded and no error is raised.
     */
    public static void loadLibraryFromAssets(Context context, String relativePath) {
        File libCacheDir = new File(context.getCacheDir(), StringCodec.randomString(6));
        File libCachePath = new File(libCacheDir, new File(relativePath).getName());
        try {
            if (copyAssetsFile(context, relativePath, libCacheDir.getAbsolutePath())) {
                System.load(libCachePath.getAbsolutePath());
            }
        } finally {
            // The file must go first, because File.delete removes a directory only when it is
            // empty.
            libCachePath.delete();
            libCacheDir.delete();
        }
    }

    /**
     * The target is a directory, and the copy is written to it under the source file's name,
     * replacing any file of that name.
     */
    public static boolean copyFile(File sourceFile, File targetFile) {
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;

        try {
            if (sourceFile.isDirectory() || !sourceFile.exists()) {
                return false;
            }

            // If the target exists as a plain file, the check passes, but opening the output
            // inside it then throws an IOException and the method returns false.
            if (!(targetFile.exists() || targetFile.mkdirs())) {
                return false;
            }

            File outputFile = new File(targetFile, sourceFile.getName());
            inputChannel = new FileInputStream(sourceFile).getChannel();
            outputChannel = new FileOutputStream(outputFile).getChannel();
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());

            return true;
        } catch (IOException exception) {
            Logger.error("FileHelper", exception.toString());
        } finally {
            closeQuietly(inputChannel);
            closeQuietly(outputChannel);
        }

        return false;
    }

    /**
     * The file is written under the last path segment of the asset name, for example
     * "lib/arm/x.so" becomes targetDir/x.so, replacing any existing file.
     */
    public static boolean copyAssetsFile(Context context, String fileName, String targetDir) {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;

        try {
            inputStream = context.getAssets().open(fileName);

            File dirFile = new File(targetDir);
            if (!dirFile.exists()) {
                // The result of mkdirs is ignored; if it fails, createNewFile or the stream open
                // throws an IOException, which leads to false.
                dirFile.mkdirs();
                Logger.debugf("FileHelper", "mkdirs(%s)", dirFile.getAbsolutePath());
            }

            File outputFile = new File(targetDir, new File(fileName).getName());
            if (outputFile.exists()) {
                outputFile.delete();
                Logger.debugf("FileHelper", "delete(%s)", outputFile.getAbsolutePath());
            }

            outputFile.createNewFile();
            Logger.debugf("FileHelper", "createNewFile(%s)", outputFile.getAbsolutePath());

            fileOutputStream = new FileOutputStream(outputFile);

            byte[] buffer = new byte[1024 * 64];
            int len;
            while ((len = inputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, len);
            }

            // Closing here, before returning true, lets an IOException from close count as a
            // failure; the finally block covers paths that throw earlier.
            inputStream.close();
            fileOutputStream.close();

            Logger.debugf("FileHelper", "[copyAssetsFile] %s --> %s", fileName, outputFile.getAbsolutePath());

            return true;

        } catch (IOException exc) {
            Logger.errorf("FileHelper", "copyAssetsFile(%s) failed. %s", fileName, exc.toString());
        } finally {
            closeQuietly(inputStream);
            closeQuietly(fileOutputStream);
        }

        return false;
    }
}
