/*
 * Loads the engine's native libraries, initialises its classes and calls nativeInit with the app's
 * files and cache directories. It then checks that the root path and the combined version string
 * read back as expected. AppInitializer.init runs first, in setUp.
 */
package com.cylara.acsdk.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.cylara.acsdk.core.AcsConfig;
import com.cylara.utils.AppInitializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JniNativeTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppInitializer.init(app);
    }

    @Test
    public void theEngineRunsFromTheLoadedLibraries() {
        JniNative.loadLibraries(app, null);
        JniNative.initClasses();
        String root = app.getFilesDir().getPath();
        JniNative.nativeInit(root, app.getCacheDir().getPath());
        assertEquals(root, AcsConfig.getRootPath());
        // getVersionInfo must join the version and the build version with a comma and a space.
        assertEquals(AcsConfig.getVersion() + ", " + AcsConfig.getBuildVersion(), AcsConfigEx.getVersionInfo());
    }
}
