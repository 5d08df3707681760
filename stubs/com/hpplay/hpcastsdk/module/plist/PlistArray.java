// Stand-in for com.hpplay.hpcastsdk.module.plist.PlistArray, of the screen-cast SDK: a plist array.
package com.hpplay.hpcastsdk.module.plist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlistArray extends PlistObject {
    private final List<PlistObject> items;

    public PlistArray(PlistObject... items) {
        this.items = new ArrayList<>(Arrays.asList(items));
    }

    public PlistObject get(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    public int size() {
        return items.size();
    }

    List<PlistObject> items() {
        return items;
    }
}
