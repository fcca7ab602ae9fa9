/*
 * Reaches the system window manager by reflection and reads the default display's initial and base
 * sizes from it. The manager object is looked up lazily, once per process, through a holder class.
 * Every public method returns null when the lookup or the reflective call fails.
 */
package com.cylara.utils;

import android.graphics.Point;
import android.os.IBinder;
import android.view.Display;

public final class WindowManagerUtils {

    /**
     * Uses the holder-class idiom: the JVM initializes windowManager on first access to
     * getWindowManager, once and thread-safely. If the lookup fails, the field stays null for the
     * life of the process.
     */
    private static class WindowManagerHolder {
        private static final Object windowManager = fetchWindowManager();

        // IWindowManager.Stub.asInterface(ServiceManager.checkService("window")) through reflection
        private static Object fetchWindowManager() {
            try {
                Class<?> stub        = ReflectUtils.findClass("android.view.IWindowManager$Stub");
                Class<?> svcMgrClass = ReflectUtils.findClass("android.os.ServiceManager");
                IBinder binder = (IBinder) ReflectUtils.invokeMethod(svcMgrClass, "checkService", "window");
                return ReflectUtils.invokeMethod(stub, "asInterface", binder);
            } catch (Throwable exception) {
                exception.printStackTrace();
                return null;
            }
        }
    }

    public static Object getWindowManager() {
        return WindowManagerHolder.windowManager;
    }


    /**
     * The remote call fills the passed Point in place as an out-parameter. Any Throwable from the
     * reflective call is logged, and null is returned.
     */
    public static Point getInitialDisplaySize() {
        try {
            Point size = new Point();
            ReflectUtils.invokeMethod(getWindowManager(), "getInitialDisplaySize", Display.DEFAULT_DISPLAY, size);
            return size;
        } catch (Throwable e) {
            Logger.error("IWindowManager", e.toString());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same out-parameter pattern as getInitialDisplaySize, but it asks the window manager for the
     * base size.
     */
    public static Point getBaseDisplaySize() {
        try {
            Point size   = new Point();
            ReflectUtils.invokeMethod(getWindowManager(), "getBaseDisplaySize", Display.DEFAULT_DISPLAY, size);
            return size;
        } catch (Throwable e) {
            Logger.error("IWindowManager", e.toString());
            e.printStackTrace();
        }
        return null;
    }
}
