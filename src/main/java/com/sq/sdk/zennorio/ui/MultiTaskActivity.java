/*
 * Holds one cloud-phone session as its own entry in the recent tasks list, showing a screenshot
 * placeholder while it launches CloudPlayerActivity into a new task. onCreate reads the phone id,
 * task name, screenshot path, launch method and optional icon and fallback screenshot bytes from
 * the intent. It then records the task with MultiTaskCollector and sets the recents label and
 * icon. After the first layout pass it starts CloudPlayerActivity with the same extras, and it
 * starts it again on each restart when a launch method is set. The screenshot is reloaded at
 * creation, when CloudPlayerActivity pauses and when the recent-apps key is pressed, and onDestroy
 * undoes the registrations.
 */
package com.sq.sdk.zennorio.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.zallevan.client.utils.notch.NotchScreenManager;
import com.sq.sdk.zennorio.Log;
import com.sq.sdk.zennorio.R;
import com.sq.sdk.zennorio.base.MultiTaskCollector;
import com.sq.sdk.zennorio.callback.DeviceKeyMonitor;
import com.sq.sdk.zennorio.ui.help.UIHelper;
import com.sq.sdk.zennorio.widget.helper.ViewHelper;

import java.io.File;

public class MultiTaskActivity extends FragmentActivity {
    public static final String SQ_BUNDLE_KEY_PHONE_TASK_NAME = "taskName";//应用名称
    public static final String SQ_BUNDLE_KEY_PHONE_TASK_ICON = "taskIcon";//应用图标
    public static final String SQ_BUNDLE_KEY_PHONE_DESKTOP_BITMAP_DEFAULT = "screenshotPhoneDesktopBP";//本地桌面截图，兜底展示用

    private static final String TAG = "MultiTaskActivity";

    /**
     * All extras of the launching intent, forwarded unchanged to CloudPlayerActivity on every
     * launch.
     */
    private Bundle mLaunchBundle;
    private String mLaunchMode;

    private ImageView mRcImageView;
    private String mUserPhoneId;
    private String mScreenshotPath;
    private Bitmap mTaskIconBp;
    private Bitmap mDefaultScreenshotBp;
    private DeviceKeyMonitor mDeviceKeyMonitor;

    /**
     * Registered on the Application in onCreate, so it receives pause events for every activity in
     * the app, not just this one.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Log.i(TAG, "onActivityCreated " + activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log.i(TAG, "onActivityPaused " + activity);
            if (activity instanceof CloudPlayerActivity) {
                //云游戏页面暂停时刷新截图
                updateScreenshot();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ViewHelper.hideNavigation(getWindow());
        super.onCreate(savedInstanceState);
        android.util.Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_multitask);
        NotchScreenManager.getInstance().setDisplayInNotch(this);
        mRcImageView = findViewById(R.id.sq_multitask_cloud_phone_screen_shot);
        mUserPhoneId = getIntent().getStringExtra("userPhoneId");
        String taskName = getIntent().getStringExtra(SQ_BUNDLE_KEY_PHONE_TASK_NAME);
        mScreenshotPath = getIntent().getStringExtra("screenshotPath");
        mLaunchMode = getIntent().getStringExtra("method");
        // getExtras returns null when the intent has no extras, and launchCloudPhone calls
        // bundle.toString, so the launching intent must carry extras.
        mLaunchBundle = getIntent().getExtras();
        getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        // Any exception while reading or decoding is caught here, leaving the icon or fallback
        // screenshot null; decodeByteArray itself returns null for undecodable bytes.
        try {
            //放置初始默认的任务图标、截图，用图片较大
            byte[] byteBitmapTaskIcon = getIntent().getByteArrayExtra(SQ_BUNDLE_KEY_PHONE_TASK_ICON);
            if (byteBitmapTaskIcon != null && byteBitmapTaskIcon.length > 0) {
                mTaskIconBp = BitmapFactory.decodeByteArray(byteBitmapTaskIcon,
                        0,
                        byteBitmapTaskIcon.length);
                Log.i(TAG, " get byteBitmapTaskIcon ");
            }
            byte[] byteBitmap = getIntent().getByteArrayExtra(SQ_BUNDLE_KEY_PHONE_DESKTOP_BITMAP_DEFAULT);
            if (byteBitmap != null && byteBitmap.length > 0) {
                mDefaultScreenshotBp = BitmapFactory.decodeByteArray(byteBitmap,
                        0,
                        byteBitmap.length);
                Log.i(TAG, " get byteBitmap ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Passes the phone id with this activity's task id to MultiTaskCollector; onDestroy
        // removes the entry by phone id, but only when that id is non-empty.
        MultiTaskCollector.getInstance().addNewTask(mUserPhoneId, String.valueOf(getTaskId()));
        //修改最近任务列表中的描述信息
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.i(TAG, "onCreate TaskDescription ");
            // The label falls back to the phone id when no task name was passed; for example, with
            // no taskName extra and userPhoneId "p1", recents shows "p1".
            String tmp = taskName;
            if (TextUtils.isEmpty(taskName)) {
                tmp = mUserPhoneId;
            }

            if (mTaskIconBp == null) {
                mTaskIconBp = UIHelper.getBitmapFromResId(this, R.mipmap.sq_ic_rocket);
            }
            setTaskDescription(new ActivityManager.TaskDescription(tmp));
            // This second call, with the icon (the bundled rocket image when none was decoded),
            // replaces the label-only description set just above.
            setTaskDescription(new ActivityManager.TaskDescription(tmp, mTaskIconBp));
        }

        // Fills the image view before the first layout, using the file at mScreenshotPath or else
        // the decoded fallback bitmap.
        updateScreenshot();
        mRcImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.i(TAG, "onGlobalLayout done");
                // Global layout fires on every layout pass, so removing the listener first makes
                // the launch run once per creation.
                mRcImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                launchCloudPhone(mLaunchMode, mLaunchBundle);
                mRcImageView.setVisibility(View.VISIBLE);
            }
        });
        // Refreshes the placeholder when the recent-apps key is pressed; the home key is ignored,
        // and the monitor is unregistered in onDestroy.
        mDeviceKeyMonitor = new DeviceKeyMonitor(this, new DeviceKeyMonitor.OnKeyListener() {
            @Override
            public void onRecentClick() {
                Log.i(TAG, " onRecentClick notify to updateScreenshot ");
                updateScreenshot();
            }

            @Override
            public void onHomeClick() {

            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.i(TAG, "onWindowFocusChanged hasFocus " + hasFocus);
    }

    private void launchCloudPhone(String method, Bundle bundle) {
        Log.i(TAG, "launchCloudPhone begin " + bundle.toString());
        Intent intent = new Intent(this, CloudPlayerActivity.class);
        // putExtras runs after putExtra, so a "method" value inside the bundle overwrites the one
        // set here; both come from the same launching intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("method", method);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        Log.i(TAG, "---- onMultiWindowModeChanged -----" + isInMultiWindowMode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i(TAG, "onRestart");
        //加入启动云游戏的方式判断
        if (TextUtils.isEmpty(mLaunchMode) || mLaunchMode == null) {
            Log.i(TAG, "onRestart return line 133");
            return;
        }
        mRcImageView.setVisibility(View.VISIBLE);
        launchCloudPhone(mLaunchMode, mLaunchBundle);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        android.util.Log.i(TAG, "onDestroy");
        if (mDeviceKeyMonitor != null) {
            mDeviceKeyMonitor.unregister();
        }
        if (!TextUtils.isEmpty(mUserPhoneId)) {
            Log.i(TAG, "onDestroy remove task ");
            MultiTaskCollector.getInstance().removeTask(mUserPhoneId);
        }

        // The Application outlives this activity, so without this it would keep calling
        // updateScreenshot on a destroyed instance.
        getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    private void updateScreenshot() {
        // Does nothing until the image view has been found in onCreate.
        if (mRcImageView == null) {
            return;
        }
        android.util.Log.i(TAG, "updateScreenshot " + hashCode());
        try {
            // A null mScreenshotPath makes the File constructor throw NullPointerException, which
            // the catch below turns into the fallback-bitmap path.
            File file = new File(mScreenshotPath);
            if (file.exists() && file.isFile()) {
                Log.i(TAG, " --- set localScreenshot path ---" + file.getAbsolutePath());
                // Clearing the URI first forces a reload, since ImageView ignores a URI equal to
                // its current one while the file may have changed on disk.
                mRcImageView.setImageURI(null);
                mRcImageView.setImageURI(Uri.fromFile(file));
            } else {
                // With neither a file nor a fallback bitmap, the view keeps whatever image it
                // already had.
                if (mDefaultScreenshotBp != null) {
                    Log.i(TAG, " --- setImageBitmap bitmap def---" + mDefaultScreenshotBp);
                    mRcImageView.setImageBitmap(mDefaultScreenshotBp);
                } else {
                    Log.i(TAG, " --- setImageResource without config ---");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, " --- setImageResource my default ---");
            if (mDefaultScreenshotBp != null) {
                Log.i(TAG, " --- setImageBitmap bitmap def---" + mDefaultScreenshotBp);
                mRcImageView.setImageBitmap(mDefaultScreenshotBp);
            } else {
                Log.i(TAG, " --- setImageResource without config ---");
            }
        }
        mRcImageView.invalidate();
    }
}
