/*
 * Reads APK signing data through PackageManager: the running app's first signer certificate parsed
 * as X.509, a SHA-1 digest of that certificate's encoding, and a lowercase hex MD5 of any
 * installed package's first signature. Each method catches its own exceptions and returns null on
 * failure.
 */
package com.baidu.hi.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.baidu.hi.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public abstract class CertificateUtil {

    /**
     * 获取应用签名证书
     */
    public static X509Certificate getCertificate(Context context) {
        LogUtil.APSD("CertificateCoder", "getCertificate");
        X509Certificate cert = null;
        try {
            // Only signatures[0] is read, so any further signer is ignored; parse or lookup errors
            // are logged and null is returned.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream bais = new ByteArrayInputStream(info.signatures[0].toByteArray());
            cert = (X509Certificate) certificateFactory.generateCertificate(bais);
            if (bais != null) {
                bais.close();
            }
        } catch (CertificateException e) {
            LogUtil.APSE("CertificateCoder", "getCertificate: " + e.getMessage());
        } catch (Exception e) {
            LogUtil.APSE("CertificateCoder", "getCertificate: " + e.getMessage());
        }
        return cert;
    }

    /**
     * 获取签名证书的SHA1摘要
     */
    public static byte[] getCertificatePublicKeyDigest(Context context) {
        LogUtil.APSD("CertificateCoder", "getCertificatePublicKey2");
        byte[] publicKey = null;
        try {
            // The digest covers the whole DER-encoded certificate from getEncoded, not only its
            // public key; SHA-1 gives 20 bytes, and null comes back when no certificate could be
            // read.
            X509Certificate cert = getCertificate(context);
            if (cert != null) {
                MessageDigest md = MessageDigest.getInstance("SHA1");
                byte[] saltDigest = md.digest(cert.getEncoded());
                publicKey = saltDigest;
            }
        } catch (Exception e) {
            LogUtil.APSE("CertificateCoder", "getCertificatePublicKey2: " + e.getMessage());
        }

        LogUtil.APSD("CertificateCoder", "getCertificatePublicKey2: " + Arrays.toString(publicKey));
        return publicKey;
    }

    /**
     * 获取应用签名的md5值
     */
    public static String getPackageMd5Signature(Context context, String pkgName) {
        String md5Sig = null;
        try {
            // A package that is not installed throws inside the try, so the error is logged and
            // null returned.
            Signature[] sigs = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES).signatures;
            md5Sig = toMd5Hex(sigs[0].toByteArray());
        } catch (Exception e) {
            LogUtil.e("CertificateCoder", e.getMessage(), e);
        }

        return md5Sig;
    }

    /**
     * 计算bytes的MD5并转化成十六进制字符串
     */
    public static String toMd5Hex(byte buf[]) {
        char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        String ret = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(buf);
            byte[] digest = messageDigest.digest();
            char[] str = new char[16 * 2];
            int k = 0;
            // MD5 always yields 16 bytes, giving 32 chars. Each byte is widened to int with sign
            // extension and the mask drops the extra bits: 0xAB (-85) becomes 0xFFFFFFAB, >>> 4
            // gives 0x0FFFFFFA, and & 0xf gives 0xA, so the pair written is 'a', 'b'.
            for (int i = 0; i < 16; i++) {
                byte byte0 = digest[i];
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            ret = new String(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
