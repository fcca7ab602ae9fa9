/*
 * Static helpers shared across the client: screen-aspect detection, localized error text,
 * install-list checks, file and bitmap utilities, and reflective reads of platform or SDK
 * internals. getAspect returns a value pinned with setAspectSpecify, or else measures the real
 * display through getRealMetrics and classifies its ratio in getAspectType. getAspectRatio then
 * turns that type into a ratio string. Error text flows from getErrorMessage through
 * buildErrorMessage and getI18nString into the member or default JSON config for the device
 * language. The set*Config methods must fill those configs beforehand, or lookups fall back to the
 * caller's default. The configs, the pinned aspect, the HEVC probe cache and the current confirm
 * dialog are static, so every caller in the process shares them.
 */
package com.zallevan.client.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zallevan.client.player.PlayDialog;
import com.zallevan.client.queue.QueueController;
import com.zallevan.client.request.HttpRequester;
import com.zallevan.client.request.RequestFactory;
import com.zallevan.client.trace.AcsTracer;
import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.AppInitializer;
import com.cylara.utils.AsyncExecutor;
import com.cylara.utils.BSLog;
import com.cylara.utils.HttpHelper;
import com.cylara.utils.Log2;
import com.sq.sdk.zennorio.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

    /**
     * Null until supportHevcDecode first runs. After that it holds the probe result for the rest
     * of the process, so a failed probe is never repeated.
     */
    private static AtomicBoolean supportHevcCache;
    /**
     * The single confirm dialog that showDialog keeps. A new call dismisses this one if it is
     * still showing, then replaces it.
     */
    private static PlayDialog confirmDialog;
    /**
     * Default Chinese strings, grouped under a "server" or "client" sub-object. setDefaultCnConfig
     * stores an empty object for empty input, and getCnConfigString creates one lazily if this is
     * still null.
     */
    private static JSONObject defaultCnConfig;
    /**
     * English counterpart of defaultCnConfig, filled by setDefaultEnConfig and read by
     * getEnConfigString with the same rules.
     */
    private static JSONObject defaultEnConfig;
    /**
     * 会员中文配置
     */
    private static JSONObject memberCnConfig;
    /**
     * 会员英文配置
     */
    private static JSONObject memberEnConfig;
    /**
     * When above zero, getAspect returns this instead of measuring the screen. The initial zero,
     * or any negative value, means the screen is measured on every call.
     */
    private static int aspectSpecify;

    public static String getSdkVersion() {
        return AcsConfig.getVersion();
    }

    /**
     * Finds the foreground activity by reading the framework's ActivityThread internals through
     * reflection. It takes the mActivities map and returns the activity of the first record whose
     * paused flag is false, in whatever order the map yields them. It returns null when no record
     * is unpaused or when one of the caught reflection lookups fails. Exceptions outside the
     * caught list, such as a failed cast, are not handled here.
     */
    public static Activity getCurrentActivity() {
        Activity currentActivity = null;
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    currentActivity = (Activity) activityField.get(activityRecord);
                    break;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return currentActivity;
    }

    /**
     * Reads QueueController's field "fragment" by name. If that field is renamed or holds another
     * type, this returns null.
     */
    public static PlayerFragment getPlayerFragment() {

        PlayerFragment playerFragment = null;
        try {
            Class queueClass = QueueController.class;
            Field fragmentField = queueClass.getDeclaredField("fragment");
            fragmentField.setAccessible(true);
            playerFragment = (PlayerFragment) fragmentField.get(QueueController.getInstance());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return playerFragment;
    }

    /**
     * 计算真实的流的长宽比
     */
    public static int calRealSupportAspect() {
        // Without an application context, the tracer gets -1 by -1 and the method returns type 1,
        // which getAspectRatio maps to "16:9".
        Context appContext = AppInitializer.getContext();
        if (appContext != null) {
            int screenWidth = getScreenWidth(appContext);
            int screenHeight = getScreenHeight(appContext);
            // The tracer receives two resolutions: the full physical size from getRealMetrics, and
            // the resources' DisplayMetrics size. Only the first one feeds the aspect
            // classification.
            AcsTracer.getInstance().setResolution(screenWidth, screenHeight);
            DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
            if (dm != null) {
                AcsTracer.getInstance().setResolutionApi(dm.widthPixels, dm.heightPixels);
            }
            return getAspectType(screenWidth, screenHeight);
        } else {
            AcsTracer.getInstance().setResolution(-1, -1);
            Log2.info("Utils", " appContext is null , return default aspect");
            return 1;
        }
    }

    /**
     * True only when an access token is present and no secret key is. For example, accessToken
     * "abc" with secretKey "" gives true, while supplying both gives false. The bundle must not be
     * null.
     */
    public static final boolean isUseAuthToken(Bundle bundle) {
        String accessToken = bundle.getString("accessToken", "");
        String secretKey = bundle.getString("secretKey", "");
        boolean useAuthToken;
        if (!TextUtils.isEmpty(accessToken) && TextUtils.isEmpty(secretKey)) {
            useAuthToken = true;
        } else {
            useAuthToken = false;
        }

        Log2.info("Utils", " useAuthToken = " + useAuthToken);
        return useAuthToken;
    }

    /**
     * 获取设置上当前屏幕的分辨率
     */
    private static final DisplayMetrics getRealMetrics(Context context) {
        if (context == null) {
            return null;
        }

        // Display.getRealMetrics is called through reflection. If that fails, dpi keeps its
        // default-constructed zero width and height. getAspectType then gets 0 by 0, divides 0 by
        // 0 to NaN, fails every comparison and returns type 1.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dpi = new DisplayMetrics();
        Method method = null;
        try {
            Class cls = Class.forName("android.view.Display");
            method = cls.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dpi);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return dpi;
    }

    /**
     * 获取屏幕宽
     */
    public static int getScreenWidth(Context context) {
        // -1 signals a missing context. A failed reflective metrics read gives 0 instead.
        if (context == null) {
            return -1;
        }
        // The real metrics cover the whole physical display, including the area under the system
        // bars.
        DisplayMetrics dpi = getRealMetrics(context);
        return dpi.widthPixels;
    }

    /**
     * 获取屏幕高
     */
    public static int getScreenHeight(Context context) {
        if (context == null) {
            return -1;
        }
        DisplayMetrics dpi = getRealMetrics(context);
        return dpi.heightPixels;
    }

    /**
     * The ratio is the long side over the short side, so orientation does not matter. Traces:
     * 2400x1080 gives 2.2222223, which meets the first bound, so type 3; 2160x1080 gives 2.0, so
     * type 2. 1920x1080 gives a float equal to the 1.7777778F bound, which is not strictly
     * greater, so it falls through to type 1. 1000x1000 gives 1.0, so type 4. Ratios above 1.3 and
     * up to that bound also give 1.
     */
    public static int getAspectType(int screenWidth, int screenHeight) {
        //先算一下长宽比
        float min = Math.min(screenWidth, screenHeight);
        float max = Math.max(screenWidth, screenHeight);
        float scale = max / min;
        int type;
        Log.i("Utils", "screenWidth=" + screenWidth + "   screenHeight==" + screenHeight + "   scale==" + scale);

        if (scale >= 2.2222223F) {
            type = 3;
        } else if (scale > 1.7777778F && scale < 2.2222223F) {
            type = 2;
        } else if (scale <= 1.3F) {
            type = 4;
        } else {
            type = 1;
        }
        Log.i("Utils", "aspect is  " + type);
        return type;
    }

    /**
     * 读取系统属性 hw_sc.build.platform.version
     */
    public static String getPlatformVersion() {

        // Returns an empty string when the property is unset, blank or unreadable.
        return getSystemProperty("hw_sc.build.platform.version", "");
    }

    /**
     * 获取系统属性的值
     */
    private static String getSystemProperty(String key, String defValue) {
        // SystemProperties.get is static, so the class passed as the receiver to invoke is
        // ignored. A null or empty result and any thrown error both leave defValue as the answer.
        String value = defValue;
        try {
            Class clz = Class.forName("android.os.SystemProperties");
            Method getMethod = clz.getDeclaredMethod("get", String.class);
            value = (String) getMethod.invoke(clz, key);
            if (TextUtils.isEmpty(value)) {
                value = defValue;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * 返回拉流配置文件
     */
    public static SharedPreferences getPlayConfigPrefs() {
        // Needs AppInitializer to already hold a context. The file is named after the package plus
        // ".playConfig" and is private to the app. isInBlacklist reads its stored lists from here.
        Context appContext = AppInitializer.getContext();
        SharedPreferences sharedPreferences =
                appContext.getSharedPreferences(appContext.getPackageName() +
                        ".playConfig", Context.MODE_PRIVATE);
        return sharedPreferences;

    }

    public static void startTask(Bundle bundle) {
        // Each call wraps the bundle in a fresh RestoreFilesTask and starts it with execute().
        RestoreFilesTask task = new RestoreFilesTask(bundle);
        task.execute();
    }

    /**
     * 文件写入接口
     */
    public static boolean writeFile(String fileCnt, String fullFileName) {
        // The method either returns true or throws. Any failure, checked or not, leaves through
        // sneakyThrow unchanged, so a caller can receive an IOException even though none is
        // declared.
        try {
            boolean result;
            File file = new File(fullFileName);
            // If the target path names a directory, it is removed first so a file can be created
            // there. File.delete only succeeds on an empty directory, so a non-empty one stays and
            // the write then fails.
            deleteEmptyDir(file);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            if (!file.exists()) {
                file.createNewFile();
            }

            // FileOutputStream without append truncates the file, so the new content replaces the
            // old. The text is encoded in the platform's default charset, and the finally block
            // closes the writer even if write throws.
            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(fullFileName));
            try {
                out.write(fileCnt);
            } finally {
                out.close();
            }
            result = true;

            return result;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Deletes the path only when it exists as a directory. Regular files are left alone.
     */
    private static void deleteEmptyDir(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                try {
                    file.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Splits a millisecond count into days, hours, minutes and seconds by successive remainders,
     * dropping leftover milliseconds. For example, 90061000 ms gives 1 day, 1 h, 1 min and 1 s,
     * formatted as "01  <day label>  01 : 01 : 01". 3661000 ms has no day part and gives "01 : 01
     * : 01". Any exception, such as a missing context when the day label is needed, yields an
     * empty string.
     */
    public static String formatDuration(long diff) {

        try {
            /**
             * 天
             */
            int day = (int) (diff / (24 * 60 * 60 * 1000));

            /**
             * 小时
             */
            int hour = (int) ((diff % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000));

            /**
             * 分钟
             */
            int min = (int) (((diff % (24 * 60 * 60 * 1000)) % (60 * 60 * 1000)) / (60 * 1000));

            /**
             * 秒
             */
            int sec = (int) ((((diff % (24 * 60 * 60 * 1000)) % (60 * 60 * 1000)) % (60 * 1000)) / 1000);

            Log2.info("Utils", "=======sec=========" + sec);
            StringBuffer stringBuffer = new StringBuffer();
            // The day part appears only when non-zero. A negative diff makes the fields negative,
            // because Java's remainder keeps the sign: -1000 gives "00 : 00 : -1".
            if (day != 0) {
                stringBuffer.append(String.format("%s  %s  ", String.format("%02d", day), AppInitializer.getContext().getString(R.string.label_day)));
            }

            stringBuffer.append(String.format("%s : %s : %s", String.format("%02d", hour), String.format("%02d", min), String.format
                    ("%02d",
                            sec)));
            return stringBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }

    /**
     * 获取资源文件中字符串的id
     */
    public static int getStringResId(Context context, String i18Key) {
        return getResourceId(context, i18Key, "string");
    }

    /**
     * Returns 0 for an empty key, and also when getIdentifier finds nothing. The name is looked up
     * only in the context's own package.
     */
    public static int getResourceId(Context context, String resourceKey, String type) {

        if (TextUtils.isEmpty(resourceKey)) {
            return 0;
        }

        return context.getResources().getIdentifier(resourceKey, type, context.getPackageName());
    }

    /**
     * dp 转px
     */
    public static int dpToPx(final Context context, final int dps) {
        // Adding 0.5 before truncating rounds positive values to the nearest pixel. For example,
        // 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dps * scale + 0.5f);
    }

    /**
     * Every listed code follows one pattern. The method takes the caller's message if it is
     * non-empty, otherwise a localized resource string. buildErrorMessage then lets a "client"
     * entry keyed by the code's text replace it. For example, 1006 with an empty message starts
     * from R.string.invalid_token and returns config "client"."1006" if that entry exists. Codes
     * not listed return an empty string, and their caller message is dropped.
     */
    public static String getErrorMessage(int errorState, String errorMessage) {
        Context context = AppInitializer.getContext();
        String errorCode = String.valueOf(errorState);
        String message = "";
        switch (errorState) {
            case -999:
                message = TextUtils.isEmpty(errorMessage) ? context.getResources().getString(R.string
                        .network_not_available)
                        : errorMessage;
                message = buildErrorMessage(errorCode, message);
                break;
            case -998:
                message = TextUtils.isEmpty(errorMessage) ? context.getResources().getString(R.string.service_error) : errorMessage;
                message = buildErrorMessage(errorCode, message);
                break;
            case 2:
                message = TextUtils.isEmpty(errorMessage) ? context.getResources().getString(R.string.conn_broken) : errorMessage;
                message = buildErrorMessage(errorCode, message);
                break;
            case 6:
                message = TextUtils.isEmpty(errorMessage) ? context.getResources().getString(R.string.stop_streaming) : errorMessage;
                message = buildErrorMessage(errorCode, message);
                break;
            case 12:
                message = TextUtils.isEmpty(errorMessage) ? context.getResources().getString(R.string
                        .network_so_bad) : errorMessage;
                message = buildErrorMessage(errorCode, message);
                break;
            case 14:
                message = TextUtils.isEmpty(errorMessage) ? context.getResources().getString(R.string
                        .terminate_session) : errorMessage;
                message = buildErrorMessage(errorCode, message);
                break;
            // These codes share one resource, but each is still looked up in the config under its
            // own code.
            case 19:
            case 1007:
            case 1008:
                message = TextUtils.isEmpty(errorMessage) ? context.getResources().getString(R.string.unknown_error) : errorMessage;
                message = buildErrorMessage(errorCode, message);
                break;
            // This code always starts from the resource text. A non-empty caller message is
            // appended after " code : " instead of replacing that text.
            case 60110017:
                message = context.getResources().getString(R.string
                        .game_inn_maintenance)
                        + (!TextUtils.isEmpty(errorMessage) ? " code : " + errorMessage : "");
                message = buildErrorMessage(errorCode, message);
                break;
            case 1010:
                message = TextUtils.isEmpty(errorMessage) ?
                        context.getResources().getString(R.string.enter_maintenance) :
                        errorMessage;
                message = buildErrorMessage(errorCode, message);
                break;
            case 1011:
                message = TextUtils.isEmpty(errorMessage) ?
                        context.getResources().getString(R.string.duplicated_user) : errorMessage;
                message = buildErrorMessage(errorCode, message);
                break;
            case -995:
            case -994:
                message = TextUtils.isEmpty(errorMessage) ? context.getResources().getString(R.string.connection_heartbeat_timeout) :
                        errorMessage;
                message = buildErrorMessage(errorCode, message);
                break;
            case -993:
                message = TextUtils.isEmpty(errorMessage) ? context.getResources().getString
                        (R.string.probe_fail) : errorMessage;
                message = buildErrorMessage(errorCode, message);
                break;
            case -992:
                message = TextUtils.isEmpty(errorMessage) ? context.getResources().getString(R.string
                        .network_so_poor) : errorMessage;
                message = buildErrorMessage(errorCode, message);
                break;
            case -991:
                message = TextUtils.isEmpty(errorMessage) ? context.getResources().getString(R.string
                        .core_fatal) : errorMessage;
                message = buildErrorMessage(errorCode, message);
                break;
            case 1001:
                message = TextUtils.isEmpty(errorMessage) ? context.getResources().getString(R.string.invalid_version) : errorMessage;
                message = buildErrorMessage(errorCode, message);
                break;
            case 1002:
                message = TextUtils.isEmpty(errorMessage) ? context.getResources().getString(R.string.invalid_request) : errorMessage;
                message = buildErrorMessage(errorCode, message);
                break;
            case 1003:
            case 1004:
                message = TextUtils.isEmpty(errorMessage) ? context.getResources().getString(R.string.app_not_found) : errorMessage;
                message = buildErrorMessage(errorCode, message);
                break;
            case 1005:
                message = TextUtils.isEmpty(errorMessage) ? context.getResources().getString(R.string
                        .invalid_resource_file)
                        : errorMessage;
                message = buildErrorMessage(errorCode, message);
                break;
            case 1006:
                message = TextUtils.isEmpty(errorMessage) ? context.getResources().getString(R.string.invalid_token) : errorMessage;
                message = buildErrorMessage(errorCode, message);
                break;
            case 60110013:
                message = TextUtils.isEmpty(errorMessage) ? context.getResources().getString(R.string
                        .afk_finish) : errorMessage;
                message = buildErrorMessage(errorCode, message);
                break;
            case 60110014:
                message = TextUtils.isEmpty(errorMessage) ? context.getResources().getString(R.string
                        .invalid_connection)
                        : errorMessage;
                message = buildErrorMessage(errorCode, message);
                break;
            case 60110015:
                message = TextUtils.isEmpty(errorMessage) ? context.getResources().getString(R.string.game_take_down) : errorMessage;
                message = buildErrorMessage(errorCode, message);
                break;
            default:
                break;
        }
        return message;
    }

    public static void threadWork(Runnable runnable) {
        AsyncExecutor.getInstance().execute(runnable);
    }

    public static HttpHelper.HttpResponse downloadFile(String url, String targetPath, Map<String, String> params) {

        // Passes url, 10000, the target file and the params map straight to HttpHelper.download,
        // and returns its response unchanged.
        return HttpHelper.download(url, 10000, new File(targetPath), params);
    }

    /**
     * Deletes depth-first, children before their directory, because File.delete fails on a
     * non-empty directory. A missing path does nothing.
     */
    public static void deleteRecursively(File file) {
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File fileChild : files) {
                deleteRecursively(fileChild);
            }
        }
        file.delete();
    }

    public static boolean isEnglish() {
        // Compares only the language code, so "en" with any country counts as English. Every other
        // language sends getI18nString to the Chinese configs.
        return "en".equals(Locale.getDefault().getLanguage());
    }

    /**
     * Loads the BuildEx class by name and calls getOsBrand reflectively. It returns true only when
     * the result equals the string below, and false when the class or method is absent or the call
     * fails.
     */
    public static boolean isHarmonyOs() {
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            return "harmony".equals(osBrand);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Empty input clears the member config to null, which sends lookups to the default config.
     * Malformed JSON is logged, and the previous value stays in place.
     */
    public static void setMemberCnConfig(String cnConfig) {
        try {
            Utils.memberCnConfig = TextUtils.isEmpty(cnConfig) ? null : new JSONObject(cnConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills memberEnConfig with the same rules as setMemberCnConfig.
     */
    public static void setMemberEnConfig(String cnConfig) {
        try {
            Utils.memberEnConfig = TextUtils.isEmpty(cnConfig) ? null : new JSONObject(cnConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the member setters, empty input stores an empty object rather than null. Malformed
     * JSON keeps the previous value.
     */
    public static void setDefaultEnConfig(String enConfig) {
        try {
            Utils.defaultEnConfig = TextUtils.isEmpty(enConfig) ? new JSONObject() : new JSONObject(enConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same rules as setDefaultEnConfig, applied to the Chinese default config.
     */
    public static void setDefaultCnConfig(String cnConfig) {
        try {
            Utils.defaultCnConfig = TextUtils.isEmpty(cnConfig) ? new JSONObject() : new JSONObject(cnConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setImmersive(Window window) {
        if (window == null) {
            return;
        }

        try {
            // FLAG_FULLSCREEN goes on the window, while the system UI flags go on the decor view.
            // IMMERSIVE_STICKY lets swiped-in bars show briefly and hide again. The LAYOUT_ flags
            // lay content out as if the bars were absent, so it does not shift when they appear.
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View view = window.getDecorView();
            if (view == null) {
                return;
            }

            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            view.setSystemUiVisibility(uiOptions);
            // Clearing FLAG_NOT_FOCUSABLE lets the window take input focus. The translucent
            // navigation flag lets content draw behind the navigation bar.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A pinned value is returned as is, with no range check. Otherwise the screen is measured and
     * classified on every call, without caching.
     */
    public static int getAspect() {
        if (aspectSpecify > 0) {
            int mAspectSpecify = aspectSpecify;
            Log2.info("Utils", " use mAspectSpecify " + mAspectSpecify);
            return mAspectSpecify;
        }

        return calRealSupportAspect();
    }

    /**
     * Maps the types produced by getAspectType. Type 1 and any other value, including a pinned
     * value outside 2 to 4, fall to "16:9".
     */
    public static String getAspectRatio() {
        int aspect = getAspect();
        if (3 == aspect) {
            return "20:9";
        } else if (2 == aspect) {
            return "18:9";
        } else if (4 == aspect) {
            return "1:1";
        } else {
            return "16:9";
        }
    }

    /**
     * Both flags read false when the key is absent. The bundle must not be null.
     */
    public static boolean isCustomize(Bundle bundle) {
        return bundle.getBoolean("customize", false);
    }

    public static boolean isFastLaunch(Bundle bundle) {
        return bundle.getBoolean("fastLaunch", false);
    }

    /**
     * Lookup goes to the member config if it is set, otherwise to the default config, reading the
     * "server" or "client" section and then the key. If the member config exists but lacks that
     * section, optJSONObject returns null and the dereference throws. defaultValue is then
     * returned without consulting the default config. A missing key inside an existing section
     * gives defaultValue through optString.
     */
    public static String getCnConfigString(String key, String defaultValue, boolean isServer) {
        if (memberCnConfig != null) {
            try {
                return memberCnConfig.optJSONObject(isServer ? "server" : "client").optString(key, defaultValue);
            } catch (Exception e) {
                e.printStackTrace();
                Log2.info("Utils", "======= escapeCNString mI18MemberCNConfig return defaultMessage ======" + defaultValue);
                return defaultValue;
            }
        }

        // An empty default config has no sections, so the lookup below throws on the null section,
        // and the catch returns defaultValue.
        if (Utils.defaultCnConfig == null) {
            Utils.defaultCnConfig = new JSONObject();
        }

        try {
            return (isServer ? Utils.defaultCnConfig : Utils.defaultCnConfig)
                    .optJSONObject(isServer ? "server" : "client").optString(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            Log2.info("Utils", "======= escapeCNString  mDefaultI18CNConfig return defaultMessage ======" + defaultValue);
            return defaultValue;
        }
    }

    /**
     * Mirrors getCnConfigString over memberEnConfig and defaultEnConfig, with the same fallbacks.
     */
    public static String getEnConfigString(String key, String defaultValue, boolean isServer) {
        if (memberEnConfig != null) {
            try {
                return memberEnConfig.optJSONObject(isServer ? "server" : "client").optString(key, defaultValue);
            } catch (Exception e) {
                e.printStackTrace();
                Log2.info("Utils", "======= escapeENString return defaultMessage ======" + defaultValue);
                return defaultValue;
            }
        }

        if (Utils.defaultEnConfig == null) {
            Utils.defaultEnConfig = new JSONObject();
        }

        try {
            return (isServer ? Utils.defaultEnConfig : Utils.defaultEnConfig)
                    .optJSONObject(isServer ? "server" : "client").optString(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            Log2.info("Utils", "======= escapeENString return defaultMessage ======" + defaultValue);
            return defaultValue;
        }
    }

    /**
     * Uses the English configs only when isEnglish holds.
     */
    public static String getI18nString(String key, String defaultValue, boolean isServer) {
        if (isEnglish()) {
            return getEnConfigString(key, defaultValue, isServer);
        }

        return getCnConfigString(key, defaultValue, isServer);
    }

    /**
     * Error texts always come from the "client" section, keyed by the numeric code as a string
     * such as "1006", with the prepared message as the fallback.
     */
    public static String buildErrorMessage(String errorCode, String defaultValue) {
        return getI18nString(errorCode, defaultValue, false);
    }

    /**
     * A positive value pins the aspect for getAspect, and 0 restores measurement. Nothing checks
     * the value against the types 1 to 4.
     */
    public static void setAspectSpecify(int aspectSpecify) {
        Utils.aspectSpecify = aspectSpecify;
    }

    public static void initBSLog() {
        BSLog.setupDefault();
    }

    /**
     * An empty or null key is ignored, leaving any earlier signing key in place. The log line does
     * not include the key itself.
     */
    public static void setSecretKey(String secretKey) {
        if (!TextUtils.isEmpty(secretKey)) {
            Log2.info("Utils", "===========setSecretKey=========");
            HttpHelper.setDefaultSignKey(secretKey);
        }
    }

    /**
     * Sends 2 to setPlayTracks when muted and 3 otherwise. No other value is sent from here.
     */
    public static void setVoiceMuted(boolean muted) {
        Log2.info("Utils", "muteVoice " + muted);
        if (muted) {
            PlayerFeature.getInstance().setPlayTracks(2);
        } else {
            PlayerFeature.getInstance().setPlayTracks(3);
        }
    }

    /**
     * The page size is sent as the string "100", and the member id comes from the current request
     * object. The response goes to a new BlackListRequestListener.
     */
    public static void requestAppList(String appGroupCode) {
        Bundle bundle = new Bundle();
        bundle.putString("appGroupCode", appGroupCode);
        bundle.putString("fkMemberId", RequestFactory.getRequest().getMemId());
        bundle.putString("pageSize", "100");
        HttpRequester.requestInstallBlackList(bundle, new BlackListRequestListener());
    }

    /**
     * The stored JSON may hold "installBlacklist" and "installWhitelist" arrays of package
     * prefixes. A non-empty blacklist decides alone: a prefix match gives true, no match gives
     * false, and the whitelist is not read. Only when the blacklist is absent or empty does a
     * non-empty whitelist apply, inverted: a match gives false, no match gives true. With neither
     * list, or unparsable JSON, the result is false. Matching is by plain prefix, so "com.foo"
     * also blocks "com.foobar".
     */
    public static boolean isInBlacklist(String packageName) {
        String installBlackList = getPlayConfigPrefs().getString("cloud_app_sp_install_black_list", "");
        Log2.info("Utils", " blackList = " + installBlackList);
        if (TextUtils.isEmpty(installBlackList)) {
            return false;
        }

        // 白名单和黑名单比较，看要不要install
        try {
            JSONObject blackListObj = new JSONObject(installBlackList);
            JSONArray blackList = blackListObj.optJSONArray("installBlacklist");
            if (blackList != null && blackList.length() > 0) {
                for (int i = 0, length = blackList.length(); i < length; i++) {
                    String block = blackList.optString(i);
                    if (!TextUtils.isEmpty(block) && packageName.startsWith(block)) {
                        Log2.info("Utils",
                                String.format(" black package %s  start with %s ", packageName, block));
                        return true;
                    }
                }
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            JSONObject whiteListObj = new JSONObject(installBlackList);
            JSONArray whiteList = whiteListObj.optJSONArray("installWhitelist");
            if (whiteList != null && whiteList.length() > 0) {
                for (int i = 0, length = whiteList.length(); i < length; i++) {
                    String white = whiteList.optString(i);

                    if (!TextUtils.isEmpty(white) && packageName.startsWith(white)) {
                        Log2.info("Utils",
                                String.format(" white package %s  start with %s ", packageName, white));
                        return false;
                    }
                }

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // the catch turns that into false. Flag 0 asks only for basic package info.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo != null ? true : false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Probes support by creating an HEVC decoder and configuring it at 1920x1080; both steps must
     * succeed. The codec is released in finally either way. The outcome, true or false, is cached
     * for the process, so later calls skip the probe.
     */
    public static boolean supportHevcDecode() {
        if (supportHevcCache != null) {
            Log2.info("Utils", "=====supportHevcDecode cache ====" + supportHevcCache.get());
            return supportHevcCache.get();
        }

        // The cache starts false before the probe, so any exception during creation or
        // configuration leaves it false.
        supportHevcCache = new AtomicBoolean(false);

        try {
            MediaCodec mediaCodec = MediaCodec.createDecoderByType("video/hevc");
            try {
                MediaFormat format = MediaFormat.createVideoFormat("video/hevc", 1920, 1080);
                mediaCodec.configure(format, null, null, 0);
            } finally {
                mediaCodec.release();
            }
            supportHevcCache.set(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log2.info("Utils", "=====supportHevcDecode ====" + supportHevcCache.get());
        return supportHevcCache.get();
    }

    /**
     * Looks in drawable first, then mipmap, and returns 0 if neither holds the name.
     */
    public static int getDrawableOrMipmapId(Context context, String name) {
        int iconId = getResourceId(context, name, "drawable");
        return iconId != 0 ? iconId : getResourceId(context, name, "mipmap");
    }

    public static int getAvatarResId(Context context) {
        return getDrawableOrMipmapId(context, "user_default_avatar");
    }

    /**
     * Only one dialog is kept, so a still-showing previous one is dismissed before the new one is
     * built. The new dialog gets a bell icon, the given title and content, one confirm button
     * wired to listener, and setCancelable(false).
     */
    public static void showDialog(final Activity activity, final String title,
                                  final String content, final PlayDialog.OnButtonClickListener listener) {
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }

        Resources resources = activity.getResources();
        confirmDialog = new PlayDialog.Builder(activity)
                .setIcon(R.drawable.ic_bell_white)
                .setTitle(title)
                .setMessage(content)
                .setConfirmText(resources.getString(R.string.dialog_confirm))
                .setConfirmListener(listener)
                .setCancelable(false)
                .build();
        confirmDialog.show();
    }

    /**
     * Blurs into a new ARGB_8888 bitmap of the same size and returns null for a null input.
     * ScriptIntrinsicBlur accepts radii above 0 and up to 25, and setRadius throws outside that
     * range. All RenderScript objects are destroyed after the copy, so each call creates a fresh
     * RenderScript context.
     */
    public static Bitmap blurBitmap(Context context, Bitmap bmp, float radius) {
        if (bmp == null) {
            return null;
        }
        RenderScript renderScript = RenderScript.create(context);
        final Allocation input = Allocation.createFromBitmap(renderScript, bmp);
        final Allocation output = Allocation.createTyped(renderScript, input.getType());
        final ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        scriptIntrinsicBlur.setInput(input);
        scriptIntrinsicBlur.setRadius(radius);
        scriptIntrinsicBlur.forEach(output);

        // The output allocation has the input's type. It is copied into a bitmap with the same
        // width and height as bmp.
        Bitmap bitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        output.copyTo(bitmap);
        input.destroy();
        output.destroy();
        scriptIntrinsicBlur.destroy();
        renderScript.destroy();
        return bitmap;
    }

    /**
     * A BitmapDrawable's bitmap is returned directly, without drawing. Other drawables are drawn
     * at their intrinsic size into a new bitmap. A drawable with no intrinsic size reports -1,
     * createBitmap rejects that, and the catch makes the result null.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        try {
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // 不声明受检异常，原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so nothing is checked at runtime and the original
        // throwable propagates unchanged. At the call site T is inferred as RuntimeException, so
        // the compiler demands no throws clause. The RuntimeException return type lets callers
        // write throw sneakyThrow(t), so the compiler sees that branch end.
        throw (T) thrown;
    }
}
