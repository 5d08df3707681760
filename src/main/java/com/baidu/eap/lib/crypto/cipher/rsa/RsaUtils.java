package com.baidu.eap.lib.crypto.cipher.rsa;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with PKCS#1 v1.5 padding. Data longer than one block is encrypted block by block and the
 * blocks are joined.
 */
public class RsaUtils {

    private static final String KEY_ALGORITHM = "RSA";
    private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";
    /**
     * PKCS#1 v1.5 padding takes 11 bytes of each block.
     */
    private static final int PADDING_SIZE = 11;

    /**
     * @param publicKey an X.509 public key, either DER bytes or PEM / Base64 text
     */
    public static byte[] encryptByPublicKey(byte[] data, byte[] publicKey) throws Exception {
        PublicKey key = KeyFactory.getInstance(KEY_ALGORITHM)
                .generatePublic(new X509EncodedKeySpec(toDer(publicKey)));
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key);

        int blockSize = ((RSAPublicKey) key).getModulus().bitLength() / 8 - PADDING_SIZE;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += blockSize) {
            out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }
        return out.toByteArray();
    }

    /**
     * A DER key starts with a SEQUENCE tag (0x30); anything else is read as PEM or Base64 text.
     */
    private static byte[] toDer(byte[] key) {
        if (key.length > 0 && key[0] == 0x30) {
            return key;
        }
        String text = new String(key, Charset.forName("US-ASCII"))
                .replaceAll("-----[A-Z ]+-----", "")
                .replaceAll("\\s", "");
        return Base64.decode(text, Base64.DEFAULT);
    }
}
