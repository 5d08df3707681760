// Stand-in for com.baidu.hi.mop.securityutilJNI, the JNI side of the native library securityutil,
// which does not run on the JVM: AES (CBC, PKCS#5 padding) with a key of the stand-in's own, so
// that decrypting what it encrypted gives the input back. Each call ciphers input[0..length) into
// output and returns the bytes written, or -1 when the input is bad or the output too small.
package com.baidu.hi.mop;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class securityutilJNI {
    private static final int ERR_CRYPT = -1;

    private static byte[] key() throws GeneralSecurityException {
        byte[] d = MessageDigest.getInstance("SHA-256").digest("securityutil stand-in key".getBytes(StandardCharsets.UTF_8));
        byte[] k = new byte[16];
        System.arraycopy(d, 0, k, 0, 16);
        return k;
    }

    private static int crypt(int mode, byte[] input, int length, byte[] output, int outputSize) {
        if (input == null || output == null || length < 0 || length > input.length) {
            return ERR_CRYPT;
        }
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(mode, new SecretKeySpec(key(), "AES"), new IvParameterSpec(new byte[16]));
            byte[] out = c.doFinal(input, 0, length);
            if (out.length > Math.min(outputSize, output.length)) {
                return ERR_CRYPT;
            }
            System.arraycopy(out, 0, output, 0, out.length);
            return out.length;
        } catch (GeneralSecurityException e) {
            return ERR_CRYPT;
        }
    }

    public static int commonAesEncrypt(byte[] plain, int length, byte[] encrypted, int encryptedSize) {
        return crypt(Cipher.ENCRYPT_MODE, plain, length, encrypted, encryptedSize);
    }

    public static int commonAesDecrypt(byte[] encrypted, int length, byte[] decrypted, int decryptedSize) {
        return crypt(Cipher.DECRYPT_MODE, encrypted, length, decrypted, decryptedSize);
    }
}
