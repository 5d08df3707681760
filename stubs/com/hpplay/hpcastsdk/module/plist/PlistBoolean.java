// Stand-in for the screen-cast SDK's plist boolean (com.hpplay.hpcastsdk.module.plist).
package com.hpplay.hpcastsdk.module.plist;

public class PlistBoolean extends PlistObject {
    private final boolean value;

    public PlistBoolean(boolean value) {
        this.value = value;
    }

    public boolean boolValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
