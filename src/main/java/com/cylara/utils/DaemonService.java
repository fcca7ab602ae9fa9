/*
 * A foreground service that keeps itself running. start packs the notification icon, title and
 * text into an Intent and launches the service, as a foreground service on API 26 and later.
 * onStartCommand stores those values, promotes the service to the foreground under notification id
 * 100, and adds an invisible overlay view when overlay permission is granted. It returns
 * START_STICKY, and onDestroy cancels the notification and calls start again with the stored
 * values.
 */
package com.cylara.utils;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class DaemonService extends Service {
    /**
     * Stays 0 until an Intent supplies the extra; buildNotification passes it straight to
     * setSmallIcon.
     */
    private int smallIconId;// 通知图标
    /**
     * onStartCommand may replace these with null when an extra is absent; buildNotification treats
     * null and empty alike.
     */
    private String contentTitle = "";
    private String contentText = "";

    private NotificationManager notificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Last dot-separated segment of the package name, e.g. a.b.player gives player; a name without
     * dots is returned whole.
     */
    private String appName() {
        String[] a = getPackageName().split("\\.");
        return a[a.length - 1];
    }

    /**
     * Picks a path by API level. From 29, the foreground service type declared for this service is
     * read and passed to the three-argument startForeground, both through reflection. On 26 to 28
     * a channel named after the app is created first. On 21 to 25 no channel is used. Below 21 an
     * empty Notification is posted.
     */
    private void startForegroundCompat() throws Throwable {
        if (Build.VERSION.SDK_INT >= 29) {
            ServiceInfo serviceInfo = getPackageManager().getServiceInfo(new ComponentName(
                    this, DaemonService.class), 0);
            String channelId = getPackageName();
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    appName(), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager().createNotificationChannel(notificationChannel);
            Notification notification = buildNotification(channelId);
            int foregroundServiceType = (int) ReflectUtils.invokeMethod(serviceInfo, "getForegroundServiceType");
            ReflectUtils.invokeMethod(this, "startForeground", 100, notification, foregroundServiceType);
            Log.i("DaemonService", "startForeground(" + foregroundServiceType + ")");
        }
        else if (Build.VERSION.SDK_INT >= 26) {
            String channelId = getPackageName();
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    appName(), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager().createNotificationChannel(notificationChannel);
            Notification notification = buildNotification(channelId);
            startForeground(100, notification);
        }
        else if (Build.VERSION.SDK_INT >= 21) {
            Notification notification = buildNotification(getPackageName());
            startForeground(100, notification);
        }
        else {
            startForeground(100, new Notification());
        }
    }

    /**
     * Adds a 1x1 fully transparent view at the bottom-left. It takes neither focus nor touches, so
     * input passes to the windows beneath. FLAG_KEEP_SCREEN_ON holds the display on while the view
     * stays attached.
     */
    private static void addOverlayView(Context context)
    {
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.format = PixelFormat.TRANSLUCENT;
        params.windowAnimations = android.R.style.Animation_Translucent;
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                ;
        params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        params.x = 0;
        params.y = 0;
        params.height = 1;
        params.width = 1;
        View view = new View(context);
        view.setAlpha(0f);
	    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParams);
        WindowManager winMgr = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        winMgr.addView(view, params);
    }

    /**
     * Chooses a check by API level. Below 19 the answer is always true. On 19 to 22 the overlay
     * app-op is checked through reflection. On 23 to 25 Settings.canDrawOverlays is called through
     * reflection. From 26 checkOpNoThrow is used. Any reflection failure, including a null mode
     * that fails unboxing, yields false.
     */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT < 19)
            return true;
        if (Build.VERSION.SDK_INT < 23) {
            try {
                AppOpsManager appops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                // 24 为悬浮窗权限的 op 编号
                Integer mode = (Integer) ReflectUtils.invokeMethod(appops, "checkOp",
                        24, Binder.getCallingUid(), context.getPackageName());
                // Unboxes mode for the comparison; a null result throws here and falls into the
                // catch.
                if (mode == AppOpsManager.MODE_ALLOWED)
                    return true;
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
            return false;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            AppOpsManager appops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appops.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, android.os.Process.myUid(), context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } else {
            try {
                return (boolean) ReflectUtils.invokeStaticMethod(Settings.class, "canDrawOverlays", context);
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    @Override
    public void onCreate() {
        Log.i("DaemonService", "-- onCreate --");
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i("DaemonService", "-- onDestroy --");
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= 18) {
            // Id 100 matches the id passed to startForeground.
            this.notificationManager().cancel(100);
        }
        // 服务销毁后重新启动
        start(this, smallIconId, contentTitle, contentText);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // flags：0，START_FLAG_REDELIVERY（intent重发），START_FLAG_RETRY（进程被杀，重启）
        // startId：启动次数标识（stopself取消用）
        Log.i("DaemonService", "-- onStartCommand --");
        // A sticky restart can deliver a null Intent. The fields then keep their current values,
        // which are the defaults if the process was recreated.
        if (intent != null) {
            smallIconId = intent.getIntExtra("smallIconId", 0);
            contentTitle = intent.getStringExtra("contentTitle");
            contentText = intent.getStringExtra("contentText");
        }
        // A failure in either step is logged, and the service still returns START_STICKY.
        try {
            startForegroundCompat();
            if (canDrawOverlays(this)) {
                addOverlayView(this);
            }
        } catch (Throwable e) {
            Log.e("DaemonService", e.toString());
            e.printStackTrace();
        }
        // START_REDELIVER_INTENT : 类似 START_STICKY，但不是基本终止 service 后重启 service，而是重传 Intent，即
        //   重传最后一个通过 startService 传给 service 的 intent。这种模式用于主动执行应该立即恢复的 job
        // START_STICKY : 表示如果 service 在被 kill 后终止，系统将尝试重启它，当被重启后，service 方法 onStartCommand()
        //   将收到调用以启动 service。这种模式用于播放媒体（音乐播放器），在时间不定时执行或停止执行 job 的程序
        // START_NOT_STICKY : 表示如果服务销毁时没有新 intent 调用，则不重启服务。也是为避免当不再接收 intent 时启动任
        //   务服务重启的首选模式，应用可以跳过重启任何没有完成的 job
        return START_STICKY;
    }

    private Notification buildNotification(String channelId) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(this, channelId);
        } else {
            builder = new Notification.Builder(this);
        }
        // A title is set only when one was supplied; an empty text falls back to "<appName> is
        // running...".
        if (!TextUtils.isEmpty(contentTitle))
            builder.setContentTitle(contentTitle);
        if (!TextUtils.isEmpty(contentText))
            builder.setContentText(contentText);
        else
            builder.setContentText(appName() + " is running...");
        builder.setCategory(Notification.CATEGORY_SERVICE);
        builder.setSmallIcon(smallIconId);
        return builder.build();
    }

    /**
     * 启动前台服务
     */
    public static void start(Context context, int smallIconId, String contentTitle, String contentText) {
        Intent intent = new Intent(context, DaemonService.class);
        intent.putExtra("smallIconId", smallIconId);
        if (!TextUtils.isEmpty(contentTitle))
            intent.putExtra("contentTitle", contentTitle);
        if (!TextUtils.isEmpty(contentText))
            intent.putExtra("contentText", contentText);
        // From API 26 a service started from the background must use startForegroundService and
        // then call startForeground, which onStartCommand does.
        if (Build.VERSION.SDK_INT < 26)
            context.startService(intent);
        else
            context.startForegroundService(intent);
    }
}
