// Stand-in for com.baidu.android.common.security.AESUtil, the maker's common library: AES in CBC
// mode with PKCS#5 padding, with the IV and key that the caller gives as text.
package com.baidu.android.common.security;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AESUtil {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private AESUtil() {
    }

    public static byte[] encrypt(String iv, String key, byte[] data) throws Exception {
        return run(Cipher.ENCRYPT_MODE, iv, key, data);
    }

    public static byte[] decrypt(String iv, String key, byte[] data) throws Exception {
        return run(Cipher.DECRYPT_MODE, iv, key, data);
    }

    private static byte[] run(int mode, String iv, String key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher.doFinal(data);
    }
}
