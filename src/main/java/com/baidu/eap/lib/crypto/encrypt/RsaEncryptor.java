/*
 * Encrypts data with an RSA public key held as raw bytes, passing the cipher work to RsaUtils. The
 * string form encrypts the text's platform-default bytes and returns the ciphertext as a Base64
 * string.
 */
package com.baidu.eap.lib.crypto.encrypt;

import com.baidu.eap.lib.crypto.cipher.Encryptor;
import com.baidu.eap.lib.crypto.cipher.rsa.RsaUtils;

public class RsaEncryptor implements Encryptor {
    private byte[] publicKey;

    public RsaEncryptor(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * If RsaUtils throws, the exception is discarded and null is returned, so callers see null
     * rather than an error.
     */
    public byte[] encrypt(byte[] data) {
        byte[] result = null;
        try {
            result = RsaUtils.encryptByPublicKey(data, publicKey);
        } catch (Exception e) {

        }

        return result;
    }

    @Override
    public String encrypt(String data) {
        // getBytes uses the platform default charset, and a null data argument throws
        // NullPointerException here.
        byte[] encrypedBytes = encrypt(data.getBytes());
        String result = null;
        try {
            result = Base64Encoder.encodeBase64String(encrypedBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
