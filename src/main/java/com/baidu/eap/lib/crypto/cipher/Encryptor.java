package com.baidu.eap.lib.crypto.cipher;

/**
 * Encrypts text into a printable form.
 */
public interface Encryptor {

    String encrypt(String data);
}
