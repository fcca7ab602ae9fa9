package com.cylara.acsdk.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.cylara.acsdk.adapter.JniNative;
import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.utils.AppInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerCallbackTest {
    @Test
    public void firstKeyFrameStartsRenderingAndAnErrorStopsIt() {
        Application app = RuntimeEnvironment.getApplication();
        AppInitializer.init(app);
        JniNative.loadLibraries(app, null);
        JniNative.initClasses();
        PlayerFeature.selectFeature(0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RtmpPlayerLayout layout = new RtmpPlayerLayout(activity, null);
        PlayerCallback callback = new PlayerCallback(layout);
        StreamSample audio = new StreamSample();
        audio.trackId = 1;
        audio.subtype = 1;
        callback.onSample(audio);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(layout.rendering);

        StreamSample key = new StreamSample();
        key.trackId = 2;
        key.subtype = 1;
        callback.onSample(key);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(layout.rendering);

        callback.onError("connection lost");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(layout.rendering);
    }
}
