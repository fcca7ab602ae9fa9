/*
 * Checks that PlayerCallback switches the layout's rendering flag: a track-1 sample leaves it off,
 * a track-2 sample with subtype 1 turns it on, and onError turns it off again. The main looper is
 * idled after each call so that anything the callback posted has run before the flag is read.
 */
package com.cylara.acsdk.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cylara.acsdk.core.StreamSample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerCallbackTest {
    @Test
    public void firstKeyFrameStartsRenderingAndAnErrorStopsIt() {
        RtmpPlayerLayout layout = new RtmpPlayerLayout(PlayerFragmentTest.startEngine(), null);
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
