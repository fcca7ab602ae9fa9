package com.zallevan.client.utils;

import com.zallevan.client.api.CloudAppEnv;
import com.cylara.utils.Log2;

/**
 * Picks the access domain of an environment. Only the domain from the resources is known, so it
 * is the available one.
 */
public final class DomainUtils {

    public static String getAvailableDomain(CloudAppEnv env, String defaultHost) {
        Log2.info("DomainUtils", "domain of " + env + " is " + defaultHost);
        return defaultHost;
    }
}
