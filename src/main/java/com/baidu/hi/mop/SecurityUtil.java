/*
 * Thin static wrappers that pass AES encrypt and decrypt calls, buffers and lengths unchanged, to
 * securityutilJNI and return its int result.
 */
package com.baidu.hi.mop;

class SecurityUtil {
    static int commonAesEncrypt(byte[] plain, int len, byte[] encrypted, int encrypted_len) {
        return securityutilJNI.commonAesEncrypt(plain, len, encrypted, encrypted_len);
    }
    public static int commonAesDecrypt(byte[] encrypted, int len, byte[] decrypted, int decrypted_len) {
        return securityutilJNI.commonAesDecrypt(encrypted, len, decrypted, decrypted_len);
    }
}
