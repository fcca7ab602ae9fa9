/*
 * Counts the host app's started activities through the process-wide lifecycle callbacks of a
 * single shared instance. start registers that instance with the Application, and finish
 * unregisters it and resets the count, so counting only happens between the two. A log line is
 * written when the count leaves zero or returns to zero.
 */
package cloud.sdk.core.session;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.cylara.utils.Log2;

/**
 * Follows the host app's activities between init and fini, and logs when the app goes to the
 * background and comes back.
 */
public final class LifecycleManager implements Application.ActivityLifecycleCallbacks {
    private static final LifecycleManager INSTANCE = new LifecycleManager();
    private Application application;
    private int started;

    private LifecycleManager() {
    }

    public static LifecycleManager getInstance() {
        return INSTANCE;
    }

    public synchronized void start(Context context) {
        // Only the first start whose application context is an Application registers; a repeated
        // start before finish, or any other context, changes nothing.
        if (application == null && context.getApplicationContext() instanceof Application) {
            application = (Application) context.getApplicationContext();
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    public synchronized void finish() {
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(this);
            application = null;
            // Resetting here lets the next start count from zero rather than from a count left
            // over by activities seen before finish.
            started = 0;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The log fires only on the step from 0 to 1: the first activity started takes the count
        // to 1 and logs, and a second one takes it to 2 silently.
        if (started++ == 0) {
            Log2.info("LifecycleManager", "app to foreground: " + activity.getClass().getSimpleName());
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A stop with no matching start, such as an activity started before registration, leaves
        // the count at zero instead of taking it negative.
        if (started > 0 && --started == 0) {
            Log2.info("LifecycleManager", "app to background");
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
