// Stand-in for com.hpplay.hpcastsdk.module.plist.PlistObject, of the screen-cast SDK: a value of a
// property list (the format the cast receivers speak).
package com.hpplay.hpcastsdk.module.plist;

public abstract class PlistObject {
    /** The plist value for a Java value: strings, numbers, booleans, bytes or plist values. */
    public static PlistObject wrap(Object value) {
        if (value == null || value instanceof PlistObject) {
            return (PlistObject) value;
        }
        if (value instanceof String) {
            return new PlistString((String) value);
        }
        if (value instanceof Float || value instanceof Double) {
            return new PlistNumber(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            return new PlistNumber(((Number) value).longValue());
        }
        if (value instanceof Boolean) {
            return new PlistBoolean((Boolean) value);
        }
        if (value instanceof byte[]) {
            return new PlistData((byte[]) value);
        }
        throw new IllegalArgumentException("no plist value for " + value.getClass());
    }
}
