package com.zallevan.client.utils;

/**
 * Joins of a base URL and an API path may double the slash; the path keeps one, "scheme://" stays.
 */
public final class UrlUtils {

    public static String normalizeUrl(String url) {
        int start = url.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        return url.substring(0, start) + url.substring(start).replaceAll("/{2,}", "/");
    }
}
