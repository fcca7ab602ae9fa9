/*
 * Launches a cloud-phone session UI and keeps the directory where per-device screenshots are
 * stored. startCloudPhone is the entry point. When switching phones it shows a transfer loading
 * view, waits on a worker thread up to five seconds for the current client to report terminated,
 * then continues on the main thread. Otherwise it refuses while a CloudPlayerActivity exists, and
 * disconnects devices first. Both paths end in startCloudPlayerActivityAndTask, which picks the
 * default client UI, a separate multi-task window or CloudPlayerActivity. The static
 * sScreenshotDir is shared by init, startCloudPhone and getScreenshotPicturePath.
 */
package com.sq.sdk.zennorio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.utils.SpUtils;
import com.zallevan.client.widget.BaseStartLoadingView;
import com.sq.sdk.zennorio.base.ActivityCollector;
import com.sq.sdk.zennorio.base.MultiTaskCollector;
import com.sq.sdk.zennorio.ui.CloudPlayerActivity;
import com.sq.sdk.zennorio.ui.MultiTaskActivity;
import com.sq.sdk.zennorio.widget.helper.ViewHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class LaunchHelper {
    /**
     * Stores the screenshot directory used by getScreenshotPicturePath; startCloudPhone later
     * overwrites it with its registerCallback argument.
     */
    protected static void init(String screenshotDir) {
        sScreenshotDir = screenshotDir;
    }

    /**
     * Returns true once the launch is scheduled or started, not when the session connects, and
     * false only when a CloudPlayerActivity already exists. In the switch path the failure result
     * arrives later through the listener.
     */
    protected static boolean startCloudPhone(final Context context, final StartConfig config, final Bundle bundle, String registerCallback,final String launchMode) {
        Log.i(TAG,"[trace] startCloudPhone begin isSwitch "+config.isSwitchCloudPhone());
        // The transferPhone flag travels in the same bundle that is handed to the client or
        // activity, so the receiver can tell a switch from a fresh start.
        bundle.putBoolean("transferPhone",config.isSwitchCloudPhone());
        // registerCallback is used as the screenshot directory: it is saved here and also used to
        // build the multi-task screenshot path.
        sScreenshotDir = registerCallback;
        if (config.isSwitchCloudPhone()) {
            Log.i(TAG," ----------- change cloud phone begin ----------- ");
            try {
                // The cast needs an Activity context; any failure to show the loading view is
                // swallowed and the switch still goes on.
                ViewHelper.showTransferDeviceLoadingView((Activity)context, config);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Captured before the worker starts, so the 5000 ms budget also covers thread
            // scheduling.
            final long startWaitTime = System.currentTimeMillis();
            com.zallevan.client.utils.Utils.threadWork(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG,"exec start  isTerminated last "+CloudAppClient.isTerminated());
                    // Polls every 100 ms until the previous client reports terminated or
                    // MAX_WAIT_TIME passes. For example, if termination is seen after 1.3 s the
                    // loop runs about 13 times; with no termination it exits after about 50
                    // iterations.
                    while(!CloudAppClient.isTerminated() && (System.currentTimeMillis() - startWaitTime) < MAX_WAIT_TIME){
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Log.i(TAG," wait for terminated loop ... "+CloudAppClient.isTerminated());
                    }
                    // The outcome is posted to the main looper so that starting activities and
                    // removing the loading view run on the UI thread.
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG," End wait to do .....");
                            // Rechecked here instead of relying on why the loop ended, so a
                            // termination that lands just after the timeout still starts the new
                            // session.
                            if(CloudAppClient.isTerminated()){
                                Log.d(TAG,"exec start with cloudPlayerActivity and task");
                                startCloudPlayerActivityAndTask(context,bundle,config,registerCallback,launchMode);
                            }else{
                                Log.d(TAG,"exec start timeout notify message ");
                                // On timeout the listener gets status 400 with error code 5021007,
                                // the transfer loading view is removed, and nothing is started.
                                String msg = Utils.makeCallbackMessage("onFailureConnect",5021007,context.getResources().getString(R.string.sq_transfer_phone_failed),null);
                                if (config.getListener() != null) {
                                    config.getListener().onMessage(400, msg);
                                }
                                ViewHelper.removeTransferDeviceLoadingView();
                            }
                        }
                    });
                }
            });

        }else{
            // Only one CloudPlayerActivity is allowed; while one exists the caller gets a 400 JSON
            // message and false.
            if(ActivityCollector.isActivityExist(CloudPlayerActivity.class)){
                Log.i(TAG,"isActivityExist true return");
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("status", 400);
                    jsonObject.put("message", "正在运行(或退出)中，请稍等！ ");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (config.getListener() != null) {
                    config.getListener().onMessage(400, jsonObject.toString());
                }
                return false;
            }
            // Existing device connections are dropped before the new launch.
            CloudAppClient.disconnectDevices();
            startCloudPlayerActivityAndTask(context,bundle,config,registerCallback,launchMode);
        }
        return true;
    }

    /**
     * Reports the switch to the listener as an onChangePhone action with the target position. It
     * then simulates a click on the switch-device control by passing a fresh View carrying that id
     * to listener. Returns false only if the click handler throws; a null context or listener
     * skips the click but still returns true.
     */
    public static boolean actionChangeDevice(final Context context, final StartConfig config, int position,
                                      final View.OnClickListener listener){
        Log.d(TAG,"actionChangeDevice position = "+position);
        if (config != null && config.getListener() != null){
            try {
                JSONObject object = new JSONObject();
                object.put("action","onChangePhone");
                object.put("position",position);
                if (config.getListener() != null)config.getListener().onMessage(200, object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            if (context != null && listener !=null) {
                View view = new View(context);
                view.setId(R.id.sq_cloudplay_ctrl_switch_device_clicked);
                listener.onClick(view);
            }
            android.util.Log.d(TAG,"actionChangeDevice success position = "+position);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same pattern as actionChangeDevice, but the action is onUpdateTokenAndRestart with the
     * config's current device position, and the listener message is also inside the outer try.
     */
    public static boolean actionReStartDevice(final Context context, final StartConfig config,
                                       final View.OnClickListener listener){
        Log.d(TAG,"actionReStartDevice begin ");
        try {
            if (config != null && config.getListener() != null){
                try {
                    JSONObject object = new JSONObject();
                    object.put("action","onUpdateTokenAndRestart");
                    object.put("position",config.getDevicePosition());
                    if (config.getListener() != null)config.getListener().onMessage(200, object.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (context != null && listener !=null) {
                View view = new View(context);
                view.setId(R.id.sq_cloudplay_ctrl_switch_device_clicked);
                listener.onClick(view);
            }
            android.util.Log.d(TAG,"actionReStartDevice success ");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Picks one of three launch targets in order. The first is the default UI through the client.
     * The second is a new multi-task window, when the split flag is set and no task is tracked for
     * this userPhoneId. Otherwise CloudPlayerActivity is used.
     */
    private static void startCloudPlayerActivityAndTask(Context context,Bundle bundle, StartConfig config, String registerCallback,String launchMode){
        Log.i(TAG,"[trace] startCloudPlayerActivityAndTask launchMode "+launchMode);
        if (config.isUseDefaultUI()) {
            Log.d(TAG,"exec start with default ui");
            bundle.putBoolean("show_menu", true);
            // Only the exact string "share" selects openSharedDevice; any other launchMode,
            // including null, calls start.
            if ("share".equals(launchMode)) {
                CloudAppClient.openSharedDevice(null,bundle);
            } else {
                CloudAppClient.start(null, bundle);
            }
        } else if (MultiTaskCollector.getInstance().getTask(config.getUserPhoneId()) == null && config.getSpiltMultiTaskWindow()) {
            Log.i(TAG,"exec start with multiple task ");
            Intent intent = new Intent(context, MultiTaskActivity.class);
            // NEW_DOCUMENT together with MULTIPLE_TASK gives each device its own task entry
            // instead of reusing one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("userPhoneId", config.getUserPhoneId());
            // The name is read at getDevicePosition, so that position must lie within the name
            // list whenever the list is non-empty.
            if (config.getDeviceNameList() != null && config.getDeviceNameList().size() > 0 &&
                    !TextUtils.isEmpty(config.getDeviceNameList().get(config.getDevicePosition()))) {
                intent.putExtra("taskName", config.getDeviceNameList().get(config.getDevicePosition()));
            }
            // Example: directory "/data/shots" and userPhoneId "42" give "/data/shots/42.png", the
            // same form getScreenshotPicturePath builds.
            String path = registerCallback + "/" + config.getUserPhoneId() + ".png";
            intent.putExtra("screenshotPath", path);
            intent.putExtra("method", launchMode);
            Bitmap bitmap = config.getPhoneTaskWinDefaultScreenshot();
            // Falls back to the loading view's blurred background when no default screenshot is
            // configured.
            if (bitmap == null && config.getLoadingUIConfig() != null) {
                BaseStartLoadingView startLoadingView = config.getLoadingUIConfig().startLoadingView;
                if (startLoadingView != null) {
                    bitmap = startLoadingView.getBlurBackgroundBitmap();
                }
            }
            if (bitmap != null) {
                Log.i(TAG," putExtra  "+bitmap);
                ByteArrayOutputStream baous = new ByteArrayOutputStream();
                // The bitmap is sent through the Intent as JPEG bytes at quality 100, so a large
                // image makes the Intent large.
                bitmap.compress(Bitmap.CompressFormat.JPEG , 100 , baous);
                byte[] datas = baous.toByteArray();
                intent.putExtra("screenshotPhoneDesktopBP", datas);
            }
            // Bundle extras are merged last, so any bundle key with the same name replaces the
            // values set above.
            intent.putExtras(bundle);
            context.startActivity(intent);
        } else {
            Log.d(TAG,"exec start with customize ui");
            intentCloudPlayerActivity(context,bundle,launchMode);
        }
    }

    private static boolean intentCloudPlayerActivity(Context context,Bundle bundle,String launchMode){
        Log.i(TAG,"[trace] intentCloudPlayerActivity BEGIN ------ ");
        Intent intent = new Intent(context,CloudPlayerActivity.class);
        // NEW_TASK allows starting from a non-Activity context; the transition override below
        // applies only when the context is an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("method", launchMode);
        intent.putExtras(bundle);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity)context).overridePendingTransition(0, 0);
        }
        return true;
    }


    /**
     * Same path shape as the multi-task launch. If neither init nor startCloudPhone has set the
     * directory, string concatenation yields "null/<id>.png".
     */
    public static String getScreenshotPicturePath(String userPhoneId){
        return sScreenshotDir + "/" +  userPhoneId + ".png";
    }

    /**
     * True only for an existing regular file; an empty or null path, or any exception, gives
     * false.
     */
    public static boolean isExistScreenshotPicture(String filePath){
        if(TextUtils.isEmpty(filePath)){
            return false;
        }
        try {
            File file = new File(filePath);
            if(file.isFile() && file.exists()){
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Delegates to the client's stored-preferences check for whether this userPhoneId was
     * recorded.
     */
    public static boolean isHasStartedDevice(String userPhoneId){
        return SpUtils.isExistUserId(userPhoneId);
    }

    private static final String TAG = "LaunchHelper";
    private static String sScreenshotDir;
    /**
     * Wait budget in milliseconds for the switch path: 5 * 1000 = 5000.
     */
    private static final int MAX_WAIT_TIME =  5 * 1000;
}
