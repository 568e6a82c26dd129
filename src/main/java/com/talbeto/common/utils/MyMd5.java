/*
 * Hashes bytes with MD5 and gives the digest as 32 lowercase hex characters; a missing MD5
 * provider becomes an IllegalStateException.
 */
package com.talbeto.common.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MyMd5 {
    public static String encryptionMD5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                // The mask stops negative bytes from sign-extending, so each byte prints as
                // exactly two digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
