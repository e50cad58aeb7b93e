package org.brinomex.cocoslib.core.utils;

import android.util.Log;

import java.security.MessageDigest;

/**
 * Message digests as lower-case hex strings.
 */
public class EncryptUtil {
    private static final String TAG = "EncryptUtil";

    /**
     * The digest of data with the named algorithm ("MD5", "SHA-1", "SHA-256" ...) in lower-case
     * hex, or "" when data is null or the algorithm is unknown.
     */
    public static String encrypt(byte[] data, String algorithm) {
        if (data == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(data);
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (Exception e) {
            Log.e(TAG, "encrypt " + algorithm, e);
            return "";
        }
    }
}
