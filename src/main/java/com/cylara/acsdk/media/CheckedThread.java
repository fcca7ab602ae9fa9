/*
 * Runs a HandlerThread for a HandlerMediaComponent and reports run entry (1) and exit (2) to the
 * native thread checker under the key tag-logPrefix, calling onFrameIn once the looper is ready.
 */
package com.cylara.acsdk.media;

import android.os.HandlerThread;

import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.utils.Log2;

class CheckedThread extends HandlerThread {
    
    final HandlerMediaComponent component;
    
    CheckedThread(HandlerMediaComponent component, String threadName) {
        super(threadName);
        this.component = component;
    }
    
    @Override
    protected void onLooperPrepared() {
        component.onFrameIn();
    }
    
    @Override
    public void run() {
        AcsStatistic.nativeThreadCheckerUpdate(component.tag + "-" + 
                component.logPrefix, 1/* Thread Run Enter */);
        Log2.info(component.tag, component.logPrefix + "[HandlerThread] run.");
        // super.run() returns only after the looper quits, so onFrameOut comes after all messages
        // are handled.
        super.run();
        component.onFrameOut();
        AcsStatistic.nativeThreadCheckerUpdate(component.tag + "-" + 
                component.logPrefix, 2/* Thread Run Exit */);
    }
}
