/*
 * Static helpers that identify the app making the current binder call and fingerprint its signing
 * certificate. The calling package is looked up from the caller uid. Its first signature's bytes
 * are hashed with MD5 and written as hex, two digits per byte, upper- or lower-case as asked. This
 * hex form is what the service's whitelist check compares.
 */
package com.baidu.hi.mop;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.support.annotation.Nullable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 获取调用方签名信息Util
 */
class PackageSignatures {

    /**
     * 获取调用方包名
     *
     * @return 包名
     */
    @Nullable
    public static String getCallingPackageName(Context context) {
        // Meaningful only while an incoming binder transaction is being handled; outside one it
        // returns this process's own uid.
        int uid = Binder.getCallingUid();
        String[] packages = context.getPackageManager().getPackagesForUid(uid);
        if (packages != null && packages.length > 0) {
            // A uid can map to several packages that share a user id; only the first is returned,
            // and null is returned when there are none.
            return packages[0];
        }
        return null;
    }

    /**
     * 获取签名信息
     *
     * @param context 上下文
     * @param packageName 包名
     * @return 签名信息
     */
    @Nullable
    public static String getPackageSign(Context context, String packageName) throws Exception {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.
                getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        // Only the first signature is hashed, even when the package carries several.
        Signature[] signatures = packageInfo.signatures;
        if (signatures != null && signatures.length > 0) {
            return toMd5(signatures[0].toByteArray(), true);
        }
        return null;
    }

    private static String toMd5(byte[] bytes, boolean upperCase) {
        // A null input gives an empty string, not null.
        String result = "";
        if (bytes == null) {
            return result;
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(bytes);
            byte[] hash = digest.digest();
            result = bytesToHex(hash, upperCase);
        } catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform must provide, so this wrap into an unchecked
            // exception is not expected to run.
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * 将字节数组转成16进制的String字符串
     *
     * @param bytes       待转换的字节数组
     * @param toUpperCase 转换结果字符是否为大写
     * @return 16进制的String字符串
     */
    private static String bytesToHex(byte[] bytes, boolean toUpperCase) {
        StringBuilder ret = new StringBuilder();
        if (bytes == null) {
            return ret.toString();
        }
        for (byte aByte : bytes) {
            // Masking with 0xFF maps the signed byte to 0 to 255 before formatting, so byte -1
            // becomes "ff" rather than "ffffffff".
            String hex = Integer.toHexString(0xFF & aByte);
            if (toUpperCase) {
                hex = hex.toUpperCase();
            }
            // Pads single digits so each byte takes exactly two characters: 10 becomes "0a" ("0A"
            // in upper case), which keeps a 16-byte MD5 at 32 characters.
            if (hex.length() == 1) {
                ret.append("0");
            }
            ret.append(hex);
        }
        return ret.toString();
    }

}
