/*
 * Provides Base64 helpers, AES encryption and decryption of strings, and MD5 digests of strings
 * and files. Keys are raw string bytes, and ciphertext travels as unwrapped Base64 text. Every
 * public crypto or digest method catches its own exceptions, logs them and returns null, so
 * callers must check for null instead of catching.
 */
package com.cylara.utils;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils {

    /**
     * Returning false from onProgress stops md5File, which then returns null instead of a digest.
     */
    public interface ProgressCallback {
        boolean onProgress(long current, long total);
    }

    /**
     * Uses the string's bytes in the platform default charset, so length is counted in bytes: a
     * 16-character ASCII key gives AES-128 and 32 gives AES-256, while a key with multibyte
     * characters may fail the check.
     */
    static SecretKeySpec makeKey(String secretKey) {
        final byte[] bytesKey = secretKey.getBytes();

        if (bytesKey.length != 16 && bytesKey.length != 32) {
            throw new RuntimeException("@secretKey invalid string length");
        }

        return new SecretKeySpec(bytesKey, "AES");
    }

    public static byte[] base64Decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    public static String base64Encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * For example {5, 0, 7, 0, 0} gives 2; an empty or all-zero array gives -1.
     */
    static int lastNonZeroIndex(final byte[] arr) {
        for (int i = arr.length - 1; i >= 0; --i) {
            if (arr[i] != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null for any failure, including a bad key length, because the RuntimeException from
     * makeKey is caught here too.
     */
    public static String encrypt(String method, String secretKey, String value) {
        try {
            Cipher cipher = Cipher.getInstance(method);
            cipher.init(Cipher.ENCRYPT_MODE, makeKey(secretKey));
            return base64Encode(cipher.doFinal(value.getBytes()));
        } catch (Exception exc) {
            Logger.error("Crypto", exc.toString());
            exc.printStackTrace();
            return null;
        }
    }

    public static String decrypt(String method, String secretKey, String value) {
        try {
            Cipher cipher = Cipher.getInstance(method);
            cipher.init(Cipher.DECRYPT_MODE, makeKey(secretKey));
            // The key must be the same string used to encrypt, and the method must be the same
            // transformation.
            final byte[] decryptBytes = cipher.doFinal(base64Decode(value));
            // Trailing zero bytes are cut off the plain text
            final int lastIndex = lastNonZeroIndex(decryptBytes);
            // When the plain text is empty or all zeros there is nothing to trim, so the whole
            // array is turned into a string.
            if (lastIndex >= 0) {
                return new String(decryptBytes, 0, lastIndex + 1);
            }
            return new String(decryptBytes);
        } catch (Exception exc) {
            Logger.error("Crypto", exc.toString());
            exc.printStackTrace();
            return null;
        }
    }

    /**
     * ECB mode takes no IV, so init needs only the key, and PKCS5 padding is removed by doFinal
     * before the zero trimming in decrypt.
     */
    public static String encryptAes(String secretKey, String value) {
        return encrypt("AES/ECB/PKCS5Padding", secretKey, value);
    }

    public static String decryptAes(String secretKey, String value) {
        return decrypt("AES/ECB/PKCS5Padding", secretKey, value);
    }

    public static String md5(String str) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return StringCodec.offsetBytesToString(md5.digest(str.getBytes()));
        } catch (Exception e) {
            Logger.error("Crypto", e.toString());
            e.printStackTrace();
            return null;
        }
    }

    public static String md5File(File file) {
        return md5File(file, null);
    }

    /**
     * Reads the file in chunks of up to 8 MiB and feeds each chunk to the digest, so large files
     * are never held in memory at once.
     */
    public static String md5File(File file, ProgressCallback listener) {
        FileInputStream inputStream = null;

        try {
            inputStream = new FileInputStream(file);

            long readBytes = 0;
            // The total is taken once before reading, so the callback sees the size as it was when
            // hashing began.
            long totalBytes = file.length();
            int fragment = 1024 * 1024 * 8;

            // The buffer is never larger than the file; an empty file gives a zero-length buffer,
            // read returns 0, and the digest of empty input is returned.
            byte[] buffer = new byte[(int) Math.min(fragment, file.length())];

            MessageDigest md5 = MessageDigest.getInstance("MD5");
            if (listener == null) {
                while (true) {
                    int bs = inputStream.read(buffer);
                    if (bs > 0) {
                        md5.update(buffer, 0, bs);
                    } else {
                        break;
                    }
                }
            } else {
                while (true) {
                    int bs = inputStream.read(buffer);
                    if (bs > 0) {
                        readBytes += bs;
                        md5.update(buffer, 0, bs);
                        // The listener may abort the hashing
                        if (!listener.onProgress(readBytes, totalBytes)) {
                            return null;
                        }
                    } else {
                        break;
                    }
                }
            }

            return StringCodec.offsetBytesToString(md5.digest());

        } catch (Exception e) {
            Logger.error("Crypto", e.toString());
            e.printStackTrace();
        } finally {
            // Runs on every exit, including a listener abort, so the stream is always closed.
            FileUtils.closeQuietly(inputStream);
        }

        return null;
    }
}
