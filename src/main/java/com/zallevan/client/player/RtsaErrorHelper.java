package com.zallevan.client.player;

import com.cylara.acsdk.adapter.AcsPlayer;

/**
 * Sorts RTSA errors (-989, message "code,text") by the RTSA code. Code 501 is retried. Code 116 (the user is already in the room) is retried once per start; a second 116 in
 * the same start is a duplicated user.
 */
public final class RtsaErrorHelper {
    private static final RtsaErrorHelper INSTANCE = new RtsaErrorHelper();
    private boolean seen116;

    public static RtsaErrorHelper getInstance() {
        return INSTANCE;
    }

    private static boolean isRtsaCode(int errorCode, AcsPlayer.AcsArgs args, String rtsaCode) {
        return errorCode == -989 && args.msg != null && args.msg.startsWith(rtsaCode + ",");
    }

    public boolean isRtsa501AutoStreamRetry(int errorCode, AcsPlayer.AcsArgs args) {
        return isRtsaCode(errorCode, args, "501");
    }

    public synchronized boolean isDuplicatedUser(int errorCode, AcsPlayer.AcsArgs args) {
        if (!isRtsaCode(errorCode, args, "116")) {
            return false;
        }
        if (seen116) {
            return true;
        }
        seen116 = true;
        return false;
    }

    public synchronized void reset116() {
        seen116 = false;
    }
}
