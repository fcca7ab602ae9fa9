package com.zallevan.client.trace;

import ixdevia.launcher.PlayerLauncher;

/**
 * Reports how long each pause of the stream lasted, as a behavior record on resume.
 */
public class PauseTracer {
    private static final PauseTracer INSTANCE = new PauseTracer();
    private long pauseTime;

    public static PauseTracer getInstance() {
        return INSTANCE;
    }

    public void onPause() {
        pauseTime = System.currentTimeMillis();
    }

    public void onResume() {
        if (pauseTime > 0) {
            BehaviorTracer.getInstance().uploadBehavior(PlayerLauncher.getInstance().getRequestBundle(), "StreamingResume",
                    (System.currentTimeMillis() - pauseTime) + "ms");
            pauseTime = 0;
        }
    }
}
