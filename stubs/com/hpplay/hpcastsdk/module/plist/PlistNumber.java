// Stand-in for com.hpplay.hpcastsdk.module.plist.PlistNumber, of the screen-cast SDK: an integer
// or real plist value.
package com.hpplay.hpcastsdk.module.plist;

public class PlistNumber extends PlistObject {
    private final long longValue;
    private final double doubleValue;
    private final boolean real;

    public PlistNumber(long value) {
        this.longValue = value;
        this.doubleValue = value;
        this.real = false;
    }

    public PlistNumber(double value) {
        this.longValue = (long) value;
        this.doubleValue = value;
        this.real = true;
    }

    public boolean isReal() {
        return real;
    }

    public int intValue() {
        return (int) longValue;
    }

    public long longValue() {
        return longValue;
    }

    public double doubleValue() {
        return doubleValue;
    }

    @Override
    public String toString() {
        return real ? String.valueOf(doubleValue) : String.valueOf(longValue);
    }
}
