// Stand-in for the screen-cast SDK's plist data (bytes) value (com.hpplay.hpcastsdk.module.plist).
package com.hpplay.hpcastsdk.module.plist;

public class PlistData extends PlistObject {
    private final byte[] bytes;

    public PlistData(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] bytes() {
        return bytes.clone();
    }
}
