/*
 * Checks a SHA-1 RSA signature over a string: the public key is a Base64 X.509 key spec, the
 * signature is Base64, and the string is encoded with the given charset name before verification.
 */
package com.baidu.hi.security;

import com.baidu.hi.utils.LogUtil;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public abstract class SignatureVerifier extends CryptoUtil {
	private static final String TAG = SignatureVerifier.class.getSimpleName();

	public static boolean verifyRsaSignature(String verifyStr, String sign, String publicKeyStr, String encoding) {
		boolean verified = false;
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			byte[] encodedKey = Base64Util.decode(publicKeyStr);
			PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initVerify(publicKey);
			signature.update(verifyStr.getBytes(encoding));

			verified = signature.verify(Base64Util.decode(sign));
			LogUtil.d(TAG, "AppUpdate::doCheck. " + verified);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e(TAG, "AppUpdate::doCheck FAIL.");
		}
		return verified;
	}

}
