/*
 * Lazy singleton that posts delayed runnables onto the Android main looper through one shared
 * Handler. getInstance uses double-checked locking on a volatile field and recreates the Handler
 * whenever it finds the field null.
 */
package ixdevia.launcher;

import android.os.Handler;
import android.os.Looper;

import com.cylara.utils.Logger;

public class MainThreadHandler {

    private static volatile MainThreadHandler instance;
    private static Handler mUiHandler = new Handler(Looper.getMainLooper());

    private MainThreadHandler() {
        // private for singleton
    }


    public static MainThreadHandler getInstance() {
        if (instance == null) {
            synchronized (MainThreadHandler.class) {
                if (instance == null) {
                    instance = new MainThreadHandler();
                }
            }
        }
        if (mUiHandler == null) {
            mUiHandler = new Handler(Looper.getMainLooper());
        }

        return instance;
    }


    public void postDelayed(Runnable run, long delayMillis) {
        // If the Handler is null, the runnable is only logged and dropped, never queued.
        if (mUiHandler == null) {
            Logger.info("UILauncher", " mUiHandler is null ");
            return;
        }
        mUiHandler.postDelayed(run, delayMillis);
    }
}
