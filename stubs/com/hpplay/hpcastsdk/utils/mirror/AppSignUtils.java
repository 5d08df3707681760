// Stand-in for com.hpplay.hpcastsdk.utils.mirror.AppSignUtils, of the screen-cast SDK: hashes for
// the cast handshake (SHA-1) and the app's key (the SHA-256 of its identifier, in hex). The
// stream cipher needs the SDK's key material, which the stand-in doesn't have: encrypt copies the
// frame unchanged.
package com.hpplay.hpcastsdk.utils.mirror;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppSignUtils {
    private static byte[] digest(String algorithm, byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            for (byte[] p : parts) {
                if (p != null) {
                    md.update(p);
                }
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] hash(String text) {
        return digest("SHA-1", text == null ? null : text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] hash(byte[] first, byte[] second) {
        return digest("SHA-1", first, second);
    }

    public static String computeAppKey(String appIdentifier) {
        byte[] d = digest("SHA-256", appIdentifier == null ? null : appIdentifier.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(d.length * 2);
        for (byte b : d) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** Copies input[inputOffset..] into output[outputOffset..] as it is (no key here to cipher with). */
    public static void encrypt(byte[] input, int inputOffset, byte[] previous, byte[] output, int outputOffset) {
        if (input == null || output == null) {
            return;
        }
        int len = Math.min(input.length - inputOffset, output.length - outputOffset);
        if (len > 0 && (input != output || inputOffset != outputOffset)) {
            System.arraycopy(input, inputOffset, output, outputOffset, len);
        }
    }

    /** Copies length bytes of input[inputOffset..] into output[outputOffset..] as they are (no key here to cipher with). */
    public static void encrypt(byte[] input, int inputOffset, int length, byte[] output, int outputOffset) {
        if (input == null || output == null || length <= 0) {
            return;
        }
        if (input != output || inputOffset != outputOffset) {
            System.arraycopy(input, inputOffset, output, outputOffset, length);
        }
    }
}
