/*
 * Holds only a private, empty String-to-Integer map and exposes nothing.
 */
package android.arch.lifecycle;

import android.support.annotation.RestrictTo;

import java.util.HashMap;
import java.util.Map;

@RestrictTo
public class h {
    private Map<String, Integer> ay = new HashMap();
}
