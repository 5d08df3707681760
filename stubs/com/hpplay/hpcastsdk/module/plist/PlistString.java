// Stand-in for the screen-cast SDK's plist string (com.hpplay.hpcastsdk.module.plist).
package com.hpplay.hpcastsdk.module.plist;

public class PlistString extends PlistObject {
    private final String value;

    public PlistString(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
