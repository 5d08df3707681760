/*
 * Holds one string key that cannot change after construction; the class gives no way to read it
 * back.
 */
package com.baidu.eap.lib.crypto.key;

public class KeyHolder {
    private final String key;

    public KeyHolder(String key) {
        this.key = key;
    }
}
