/*
 * Decides whether a plugin package's signature is accepted by comparing MD5 fingerprints.
 * checkSignature logs the fingerprint of each APK signature. In debug builds it then logs the
 * installed signatures and accepts. Otherwise it fetches the host package's MD5 signature and
 * accepts only when the first installed signature matches it, ignoring case. toMd5 and bytesToHex
 * produce the hex fingerprints used for both logging and comparison.
 */
package com.baidu.hi.plugin;

import android.content.Context;
import android.content.pm.Signature;

import com.baidu.hi.security.CertificateUtil;
import com.baidu.hi.plugin.utils.Utils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.megapp.pm.ISignatureVerify;
import com.baidu.searchbox.aps.base.PluginManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * @ClassName: SignatureVerify
 * @PackageName: com.baidu.hi.plugin
 * 插件签名验证接口实现，该接口可以根据自己宿主工程情况实现
 */
public class SignatureVerify implements ISignatureVerify {

    private static final String TAG = "SignatureVerify";

    @Override
    public boolean checkSignature(String packageName, boolean fromMainPackage, Signature[] apkSignatures,
                                  Signature[] installedSignatures) {

        LogUtil.APSD(TAG, "checkSignature: " + packageName + " " + fromMainPackage);

        // count is reused for each array in turn.
        int count = 0;

        // APK signatures only feed the log; the accept or reject decision below uses
        // installedSignatures.
        if (apkSignatures != null) {
            count = apkSignatures.length;
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    LogUtil.APSD(TAG, "checkSignature: OLD Signature[i]=" + toMd5(apkSignatures[i].toByteArray(), true));
                }
            }
        }

        // In debug builds the installed signatures are only logged, and the method falls through
        // to return true with no comparison.
        if (Utils.DEBUG) {
            if (installedSignatures != null) {
                count = installedSignatures.length;
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        LogUtil.APSD(TAG, "checkSignature: NEW(DEBUG) Signature[i]=" + toMd5(installedSignatures[i].toByteArray(), true));
                    }
                }
            }
        } else {
            LogUtil.APSD(TAG, "checkSignature: HOST PACKAGE NAME = " + Utils.ROOT_PACKAGE_NAME);
            final Context context = PluginManager.getAppContext();
            // Stays null when no app context is available, which makes the comparison below fail.
            String hostSignature = null;
            if (context != null) {
                hostSignature = CertificateUtil.getPackageMd5Signature(context, Utils.ROOT_PACKAGE_NAME);
                LogUtil.APSD(TAG, "checkSignature: HOST Signature = " + hostSignature);
            }
            if (installedSignatures != null) {
                count = installedSignatures.length;
                String md5Signature;
                if (count > 0) {
                    // only the first signature is compared with the host
                    md5Signature = toMd5(installedSignatures[0].toByteArray(), true);
                    LogUtil.APSD(TAG, "checkSignature: NEW Signature[i]=" + md5Signature);
                    if (hostSignature != null && hostSignature.equalsIgnoreCase(md5Signature)) {
                        return true;
                    }
                }
            }
            // Reached when installedSignatures is null or empty, the host signature is
            // unavailable, or the fingerprints differ.
            return false;
        }

        return true;
    }

    /**
     * Returns the MD5 of the bytes as 32 hex characters, or an empty string for null input. A
     * missing MD5 provider is rethrown as an unchecked exception.
     */
    public String toMd5(byte[] bytes, boolean toUpperCase) {
        if (bytes == null) {
            return "";
        }
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(bytes);
            return bytesToHex(messageDigest.digest(), toUpperCase);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private String bytesToHex(byte[] bytes, boolean toUpperCase) {

        StringBuilder hexString = new StringBuilder();

        if (bytes == null) {
            return hexString.toString();
        }

        for (byte b : bytes) {
            // Masking with 0xFF keeps negative bytes from sign-extending, so byte -1 prints as ff
            // rather than ffffffff.
            String hex = Integer.toHexString(b & 0xFF);
            if (toUpperCase) {
                hex = hex.toUpperCase();
            }
            // Pads single-digit values so every byte yields exactly two characters; for example,
            // 0x0A becomes 0a.
            if (hex.length() == 1) {
                hexString.append("0");
            }
            hexString.append(hex);

        }
        return hexString.toString();
    }
}
