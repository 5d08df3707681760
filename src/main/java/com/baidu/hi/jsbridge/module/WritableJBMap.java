/*
 * Java builds a keyed object with typed put methods and reads it back through JBMap's converting
 * getters. Create keeps its entries in a LinkedHashMap, so keySet and toJson follow insertion
 * order. Putting an existing key replaces its value but keeps the key's first position. toJson
 * leaves callbacks out entirely, whereas the array writes null in their place.
 */
package com.baidu.hi.jsbridge.module;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An object that Java fills, e.g. to hand to the page as a callback argument (it reaches the page
 * as a JS object). The bridge also builds the page's objects as this.
 */
public interface WritableJBMap extends JBMap {

    void putNull(String name);

    void putBoolean(String name, boolean value);

    void putInt(String name, int value);

    void putLong(String name, long value);

    void putDouble(String name, double value);

    void putString(String name, String value);

    void putArray(String name, WritableJBArray value);

    void putMap(String name, WritableJBMap value);

    void putCallback(String name, JBCallback value);

    /**
     * The map implementation; keeps the order of insertion.
     */
    class Create implements WritableJBMap {
        /**
         * Values are boxed primitives, strings, nested writable maps or arrays, callbacks or null.
         * Nested values are held by reference and serialized only when toJson runs.
         */
        private final Map<String, Object> values = new LinkedHashMap<>();

        @Override
        public void putNull(String name) {
            // The key is recorded with a null value, so hasKey becomes true while isNull also
            // reports true.
            values.put(name, null);
        }

        @Override
        public void putBoolean(String name, boolean value) {
            values.put(name, value);
        }

        @Override
        public void putInt(String name, int value) {
            values.put(name, value);
        }

        @Override
        public void putLong(String name, long value) {
            values.put(name, value);
        }

        @Override
        public void putDouble(String name, double value) {
            values.put(name, value);
        }

        @Override
        public void putString(String name, String value) {
            values.put(name, value);
        }

        @Override
        public void putArray(String name, WritableJBArray value) {
            values.put(name, value);
        }

        @Override
        public void putMap(String name, WritableJBMap value) {
            values.put(name, value);
        }

        @Override
        public void putCallback(String name, JBCallback value) {
            values.put(name, value);
        }

        @Override
        public boolean hasKey(String name) {
            return values.containsKey(name);
        }

        @Override
        public boolean isNull(String name) {
            // True both for a missing key and for a key set by putNull; use hasKey to tell the two
            // apart.
            return values.get(name) == null;
        }

        @Override
        public Set<String> keySet() {
            // The view is read-only but live, so keys put later appear in it.
            return Collections.unmodifiableSet(values.keySet());
        }

        @Override
        public int size() {
            return values.size();
        }

        @Override
        public boolean getBoolean(String name) {
            return JBValues.toBoolean(values.get(name));
        }

        @Override
        public int getInt(String name) {
            // A string "7" parses to 7, a boolean gives 1 or 0, and a fraction truncates toward
            // zero, so -2.7 gives -2.
            return (int) JBValues.toDouble(values.get(name));
        }

        @Override
        public long getLong(String name) {
            return (long) JBValues.toDouble(values.get(name));
        }

        @Override
        public double getDouble(String name) {
            return JBValues.toDouble(values.get(name));
        }

        @Override
        public String getString(String name) {
            // Int 5 and double 5.0 both read as "5", a nested map as its JSON text, and a callback
            // or missing key as null.
            return JBValues.toText(values.get(name));
        }

        @Override
        public JBMap getJBMap(String name) {
            Object value = values.get(name);
            return value instanceof JBMap ? (JBMap) value : null;
        }

        @Override
        public JBArray getJBArray(String name) {
            Object value = values.get(name);
            return value instanceof JBArray ? (JBArray) value : null;
        }

        @Override
        public JBCallback getCallback(String name) {
            Object value = values.get(name);
            return value instanceof JBCallback ? (JBCallback) value : null;
        }

        @Override
        public Object get(String name) {
            return values.get(name);
        }

        @Override
        public String toJson() {
            StringBuilder builder = new StringBuilder("{");
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                if (entry.getValue() instanceof JBCallback) {
                    continue;
                }
                // A length above 1 means something follows the opening brace, so a comma is
                // needed. Checking the length instead of counting entries keeps commas right when
                // callbacks are skipped: {a: callback, b: 1} writes {"b":1}.
                if (builder.length() > 1) {
                    builder.append(',');
                }
                // Keys are quoted through fastjson, so quotes and control characters in names are
                // escaped.
                builder.append(JBValues.quote(entry.getKey())).append(':')
                        .append(JBValues.toJson(entry.getValue()));
            }
            return builder.append('}').toString();
        }

        @Override
        public String toString() {
            return toJson();
        }
    }
}
