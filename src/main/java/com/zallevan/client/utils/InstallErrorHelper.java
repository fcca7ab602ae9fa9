package com.zallevan.client.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the failure code out of the package manager's install output, e.g.
 * "Failure [INSTALL_FAILED_INVALID_APK: ...]" gives "INSTALL_FAILED_INVALID_APK".
 */
public final class InstallErrorHelper {
    private static final Pattern CODE = Pattern.compile("INSTALL_(?:PARSE_)?FAILED_[A-Z_]+");

    /**
     * Returns "" when the output holds no failure code.
     */
    public static String extractErrorCode(String pmOutput) {
        if (pmOutput == null) {
            return "";
        }
        Matcher matcher = CODE.matcher(pmOutput);
        return matcher.find() ? matcher.group() : "";
    }

    /**
     * The uploaded copy on the cloud phone is of no further use when the package itself is bad or
     * the phone has no room for it; other failures may succeed on a later install of that copy.
     */
    public static boolean isCacheCleanupNeeded(String code) {
        return code.startsWith("INSTALL_PARSE_FAILED_") || "INSTALL_FAILED_INVALID_APK".equals(code)
                || "INSTALL_FAILED_INSUFFICIENT_STORAGE".equals(code);
    }
}
