/*
 * Encrypts a password with AES/CBC under a key derived from the app's package name and the
 * device's Android id, prepending a fresh 16-byte IV and Base64-encoding the whole. decryptPwd
 * reverses this by splitting off the first 16 bytes as the IV. Both methods return "" on empty
 * input or any failure, so callers cannot tell a failure from an empty password.
 */
package com.baidu.hi.security;

import android.provider.Settings;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.utils.LogUtil;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Passwords as they are stored in the users database: AES with a key bound to this device, a
 * random IV in front, the whole in Base64.
 */
public class PasswordCrypto {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Rebuilt on each call from the context and the Android id; decryption only works when this
     * seed is the same as at encryption, so a change of either makes stored values unreadable.
     */
    private static SecretKeySpec key() throws Exception {
        String seed = "";
        if (HiApplication.context != null) {
            seed = HiApplication.context.getPackageName();
            String androidId = Settings.Secure.getString(HiApplication.context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null) {
                seed += androidId;
            }
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(UTF8));
        byte[] k = new byte[16];
        // SHA-256 gives 32 bytes; only the first 16 are kept, giving a 128-bit AES key.
        System.arraycopy(digest, 0, k, 0, 16);
        return new SecretKeySpec(k, "AES");
    }

    /**
     * An empty or null password gives "".
     */
    public static String encryptPwd(String password) {
        if (TextUtils.isEmpty(password)) {
            return "";
        }
        try {
            byte[] iv = new byte[16];
            // A new random IV on each call, so encrypting the same password twice gives different
            // text.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(password.getBytes(UTF8));
            // Layout is IV then ciphertext; e.g. a 5-byte password pads to 16 ciphertext bytes, 32
            // bytes in all, 44 Base64 characters.
            byte[] all = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(encrypted, 0, all, iv.length, encrypted.length);
            return Base64Util.encode(all);
        } catch (Exception e) {
            // Any failure, from cipher setup to key derivation, ends here and yields the same ""
            // as an empty password.
            LogUtil.e("PasswordCrypto", "encryptPwd", e);
            return "";
        }
    }

    /**
     * Gives "" for an empty value or one that this device did not encrypt.
     */
    public static String decryptPwd(String stored) {
        if (TextUtils.isEmpty(stored)) {
            return "";
        }
        try {
            byte[] all = Base64Util.decode(stored);
            // 16 bytes or fewer means there is no ciphertext after the IV, so there is nothing to
            // decrypt.
            if (all == null || all.length <= 16) {
                return "";
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is read from the first 16 bytes, and the rest is the ciphertext that doFinal
            // decrypts.
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(all, 0, 16));
            return new String(cipher.doFinal(all, 16, all.length - 16), UTF8);
        } catch (Exception e) {
            // A wrong key, bad padding or non-Base64 text all end here and give "".
            LogUtil.e("PasswordCrypto", "decryptPwd", e);
            return "";
        }
    }
}
