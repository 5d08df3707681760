/*
 * Hashes the UTF-8 bytes of a string with SHA-1 or MD5 and returns lowercase hex of fixed width:
 * 40 or 32 characters. Null is returned only if the algorithm or the encoding is unavailable, and
 * a null input throws NullPointerException.
 */
package com.baidu.bpit.android.utils;

import android.support.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {

    @Nullable
    public static String sha1Hex(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest(str.getBytes("UTF-8"));
            // Signum 1 reads the hash as a positive number, but toString(16) drops leading zeros.
            // For example, a SHA-1 hash whose first byte is 0x05 prints 39 digits, so supplement
            // is 1 and a single "0" is put back.
            BigInteger bigInt = new BigInteger(1, hash);
            String hashText = bigInt.toString(16);
            // Now we need to zero pad it if you actually want the full 40 chars.
            int supplement = (hash.length * 2) - hashText.length();
            if (supplement > 0) {
                while (supplement-- > 0) {
                    hashText = "0" + hashText;
                }
            }
            return hashText;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    public static String md5Hex(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(str.getBytes("UTF-8"));
            BigInteger bigInt = new BigInteger(1, hash);
            String hashText = bigInt.toString(16);
            // Now we need to zero pad it if you actually want the full 32 chars.
            int supplement = (hash.length * 2) - hashText.length();
            if (supplement > 0) {
                while (supplement-- > 0) {
                    hashText = "0" + hashText;
                }
            }
            return hashText;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }
}
