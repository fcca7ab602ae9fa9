package com.sq.sdk.zennorio;

import android.app.Activity;
import android.content.Context;
import android.view.Window;

import com.sq.sdk.zennorio.widget.helper.ViewHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONObject;

public final class Utils {
    private Utils() {
    }

    /**
     * The file's JSON object, or null when it cannot be read or parsed.
     */
    public static JSONObject readJson(File file) {
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
            return new JSONObject(new String(data, 0, read, "UTF-8"));
        } catch (Exception e) {
            Log.w("Utils", "readJson " + file + ": " + e);
            return null;
        }
    }

    /**
     * {"action", "status", "message"} for the host's listener, with "extra" when one is given.
     */
    public static String makeCallbackMessage(String action, int status, String message, Object extra) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("action", action);
            json.putOpt("status", status);
            json.putOpt("message", message);
            json.putOpt("extra", extra);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public static Activity getCurrentActivity() {
        return com.zallevan.client.utils.Utils.getCurrentActivity();
    }

    public static void hideNavigation(Window window) {
        ViewHelper.hideNavigation(window);
    }

    public static int getScreenWidth(Context context) {
        return com.zallevan.client.utils.Utils.getScreenWidth(context);
    }

    public static int getScreenHeight(Context context) {
        return com.zallevan.client.utils.Utils.getScreenHeight(context);
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
