package com.cylara.utils;

/**
 * Base64 text to bytes.
 */
public class Base64 {
    public static byte[] decode(String text) {
        return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
    }
}
