/*
 * Reads string settings from the bundled asset h5game.properties and derives a channel id from an
 * entry name inside the installed APK. Each property getter opens and parses the asset again on
 * every call, so the getters share no state and can be called in any order. If the asset cannot be
 * opened or parsed, the error is logged and the requested key falls back to an empty string.
 * getChannelId opens the APK as a zip, takes the first entry whose name starts with
 * META-INF/mtchannel, and returns the text after its first underscore.
 */
package rendavik.cs.com.rendavik.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ChannelUtil {
    /**
     * If open or load throws, prop stays empty, so the default "" is returned rather than null.
     */
    public static String getGameId(Context context) {
        Properties prop = new Properties();
        // 读取h5game.properties配置的gameId的值
        try (InputStream in = context.getAssets().open("h5game.properties")) {
            prop.load(in);
        }catch (IOException e){
            Log.e("tag", "找不到配置文件");
        }
        return prop.getProperty("gameId", "");
    }

    public static String getChannel(Context context) {
        Properties prop = new Properties();
        // 读取h5game.properties配置的channel的值
        try (InputStream in = context.getAssets().open("h5game.properties")) {
            prop.load(in);
        }catch (IOException e){
            Log.e("tag", "找不到配置文件");
        }
        return prop.getProperty("channel", "");
    }

    public static String getloginVersionCode(Context context) {
        Properties prop = new Properties();
        // 读取h5game.properties配置的loginVersionCode的值
        try (InputStream in = context.getAssets().open("h5game.properties")) {
            prop.load(in);
        }catch (IOException e){
            Log.e("tag", "找不到配置文件");
        }
        return prop.getProperty("loginVersionCode", "");
    }

    /**
     * Reads the same gameId key as getGameId, with the same empty-string fallback.
     */
    public static String loadConfig(Context context) {
        Properties prop = new Properties();
        // 读取h5game.properties配置的gameId的值
        try (InputStream in = context.getAssets().open("h5game.properties")) {
            prop.load(in);
        }catch (IOException e){
            Log.e("tag", "找不到配置文件");
        }
        return prop.getProperty("gameId", "");
    }

    public static String getChannelId(Context context) {
        // sourceDir is the path of the installed APK file, which is read here as an ordinary zip
        // archive.
        String apkPath = context.getApplicationInfo().sourceDir;
        String channelId = null;
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(apkPath);
            Enumeration<?> entries = zipfile.entries();
            while (entries.hasMoreElements()) {
                String entryName = ((ZipEntry) entries.nextElement()).getName();
                // Entries are checked in zip order and the loop breaks on the first match, so only
                // one channel entry is ever used.
                if (!entryName.startsWith("META-INF/mtchannel")) {
                    continue;
                }
                channelId = entryName;
                break;
            }

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            // Closing in finally releases the zip even after an IOException; a failed close is
            // only printed.
            try {
                if (null != zipfile) {
                    zipfile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String channelIdStr = "";
        if (channelId != null) {
            String[] split = channelId.split("_");
            // A name without an underscore, or with only a trailing one such as
            // META-INF/mtchannel_, splits to one element and yields "".
            if (split == null || split.length < 2) {

                return channelIdStr;
            }
            // Skips the prefix and the first underscore, so META-INF/mtchannel_abc_1 gives
            // split[0] of length 18 and the substring from 19, "abc_1".
            channelIdStr = channelId.substring(split[0].length() + 1);
            Log.e("nel", "渠道：" + channelIdStr);
        }

        return channelIdStr;
    }



    public static String loadGameConfig(Context context) {

        Properties prop = new Properties();
        // 读取h5game.properties配置的游戏game
        try (InputStream in = context.getAssets().open("h5game.properties")) {
            prop.load(in);
        }catch (IOException e){
            Log.e("tag", "找不到配置文件");
        }
        // Returns the game key, or "" when the key or the asset is missing.
        return prop.getProperty("game", "");
    }

}
