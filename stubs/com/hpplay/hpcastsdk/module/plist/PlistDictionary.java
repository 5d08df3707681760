// Stand-in for com.hpplay.hpcastsdk.module.plist.PlistDictionary, of the screen-cast SDK: a plist
// dictionary, its keys in the order they were put.
package com.hpplay.hpcastsdk.module.plist;

import java.util.LinkedHashMap;
import java.util.Map;

public class PlistDictionary extends PlistObject {
    private final Map<String, PlistObject> entries = new LinkedHashMap<>();

    /** Puts a plist value or a Java value that PlistObject.wrap takes. */
    public void put(String key, Object value) {
        entries.put(key, wrap(value));
    }

    public PlistObject get(String key) {
        return entries.get(key);
    }

    public boolean containsKey(String key) {
        return entries.containsKey(key);
    }

    Map<String, PlistObject> entries() {
        return entries;
    }

    /** This dictionary as a binary property list (bplist00). */
    public byte[] toBinary() {
        return BinaryPlist.write(this);
    }
}
