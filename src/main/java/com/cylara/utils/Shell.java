package com.cylara.utils;

/**
 * Runs shell scripts with sh.
 */
public class Shell {
    private static final String TAG = "Shell";

    public static Shell create() {
        return new Shell();
    }

    /**
     * Returns the script's exit code, or -1 when it could not run.
     */
    public int execScript(String script) {
        try {
            Process process = new ProcessBuilder("sh", "-c", script).redirectErrorStream(true).start();
            byte[] buffer = new byte[4096];
            while (process.getInputStream().read(buffer) > 0) {
                // the output is not kept
            }
            return process.waitFor();
        } catch (Exception e) {
            Logger.error(TAG, script + ": " + e);
            return -1;
        }
    }
}
