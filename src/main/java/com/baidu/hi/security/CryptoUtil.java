/*
 * Wraps Base64 conversion through Base64Util, encryption and decryption through native
 * securityutil calls, HMAC-SHA256 as hex, and UTF-8 string Base64 helpers. The encrypt and decrypt
 * pair size buffers for the native calls and trim the output to the length the native side
 * reports.
 */
package com.baidu.hi.security;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public abstract class CryptoUtil {
    public static byte[] decodeBase64(String base64Str) {
        return Base64Util.decode(base64Str);
    }

    public static String encodeBase64(byte[] dataBytes) {
        return Base64Util.encode(dataBytes);
    }

    /**
     * Encrypts data with the app's common AES key (native securityutil) and gives the result in
     * Base64. Throws when the native side refuses.
     */
    public static String encryptToBase64(byte[] data) throws Exception {
        // Rounds the input up to the next full 16-byte block, adding a whole block when already
        // aligned: 20 bytes give 32, 16 give 32, 0 give 16.
        byte[] out = new byte[(data.length / 16 + 1) * 16];
        int n = com.baidu.hi.mop.securityutilJNI.commonAesEncrypt(data, data.length, out, out.length);
        // A result of 0 or less counts as failure; only the first n bytes are encoded.
        if (n <= 0) {
            throw new Exception("encrypt failed: " + n);
        }
        return encodeBase64(java.util.Arrays.copyOf(out, n));
    }

    /**
     * The reverse of encryptToBase64.
     */
    public static byte[] decryptFromBase64(String base64) throws Exception {
        byte[] in = decodeBase64(base64);
        // The buffer matches the input length; n of 0 passes the check and yields an empty array,
        // and only negative values throw.
        byte[] out = new byte[in.length];
        int n = com.baidu.hi.mop.securityutilJNI.commonAesDecrypt(in, in.length, out, out.length);
        if (n < 0) {
            throw new Exception("decrypt failed: " + n);
        }
        return java.util.Arrays.copyOf(out, n);
    }

    public static String hmacSha256Hex(String data, String key) throws Exception {
        // Key and data use the platform default charset; the 32-byte MAC becomes 64 uppercase hex
        // chars.
        SecretKey sk = new SecretKeySpec(key.getBytes(), "HmacSHA256");
        Mac mac = Mac.getInstance(sk.getAlgorithm());
        mac.init(sk);

        String hmacSha1Hex = byte2hex(mac.doFinal(data.getBytes())).toUpperCase();
        return hmacSha1Hex;
    }

    private static String byte2hex(byte[] b) {
        StringBuilder sbDes = new StringBuilder();
        String tmp = null;
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xFF stops sign extension; a single-digit result is zero-padded, e.g.
            // 0x0A gives "a", written as "0a".
            tmp = (Integer.toHexString(b[i] & 0XFF));
            if (tmp.length() == 1) {
                sbDes.append("0").append(tmp);
            }else {
                sbDes.append(tmp);
            }
        }
        return sbDes.toString();
    }

    public static String encodeBase64String(String baseStr) {
        try {
            return encodeBase64(baseStr.getBytes("utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On any failure these helpers return an empty string instead of throwing.
        return "";
    }

    public static String decodeBase64String(String baseStr) {
        try {
            return new String(decodeBase64(baseStr), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
