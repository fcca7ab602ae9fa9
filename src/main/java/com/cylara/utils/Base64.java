package com.cylara.utils;

/**
 * Base64 text to bytes, as CryptoUtils.base64Decode decodes it.
 */
public class Base64 {
    public static byte[] decode(String text) {
        return CryptoUtils.base64Decode(text);
    }
}
