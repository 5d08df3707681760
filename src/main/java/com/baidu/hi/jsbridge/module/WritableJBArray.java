/*
 * Java builds an array by appending typed values and reads it back through the JBArray getters,
 * which convert with JBValues. Create keeps the boxed values in one list in push order, and toJson
 * writes them as a JSON array with each callback as null.
 */
package com.baidu.hi.jsbridge.module;

import java.util.ArrayList;
import java.util.List;

/**
 * An array that Java fills; reaches the page as a JS array.
 */
public interface WritableJBArray extends JBArray {

    void pushNull();

    void pushBoolean(boolean value);

    void pushInt(int value);

    void pushLong(long value);

    void pushDouble(double value);

    void pushString(String value);

    void pushArray(WritableJBArray value);

    void pushMap(WritableJBMap value);

    void pushCallback(JBCallback value);

    /**
     * The array implementation.
     */
    class Create implements WritableJBArray {
        /**
         * Holds boxed primitives, strings, nested writable maps and arrays, callbacks and nulls.
         * Nested values are kept by reference, so a change made to one after the push shows up in
         * this array's JSON.
         */
        private final List<Object> values = new ArrayList<>();

        @Override
        public void pushNull() {
            values.add(null);
        }

        @Override
        public void pushBoolean(boolean value) {
            values.add(value);
        }

        @Override
        public void pushInt(int value) {
            values.add(value);
        }

        @Override
        public void pushLong(long value) {
            values.add(value);
        }

        @Override
        public void pushDouble(double value) {
            values.add(value);
        }

        @Override
        public void pushString(String value) {
            values.add(value);
        }

        @Override
        public void pushArray(WritableJBArray value) {
            values.add(value);
        }

        @Override
        public void pushMap(WritableJBMap value) {
            values.add(value);
        }

        @Override
        public void pushCallback(JBCallback value) {
            values.add(value);
        }

        @Override
        public int size() {
            return values.size();
        }

        /**
         * A negative index or one past the end reads as null rather than throwing, so every getter
         * returns its fallback (false, 0 or null) for it.
         */
        private Object at(int index) {
            return index >= 0 && index < values.size() ? values.get(index) : null;
        }

        @Override
        public boolean isNull(int index) {
            return at(index) == null;
        }

        @Override
        public boolean getBoolean(int index) {
            return JBValues.toBoolean(at(index));
        }

        @Override
        public int getInt(int index) {
            // Narrows through double: 3.9 gives 3 and the string "42" gives 42. Values beyond int
            // range saturate at Integer.MAX_VALUE or MIN_VALUE.
            return (int) JBValues.toDouble(at(index));
        }

        @Override
        public long getLong(int index) {
            // Going through double loses precision above 2^53, so a stored long of
            // 9007199254740993 reads back as 9007199254740992.
            return (long) JBValues.toDouble(at(index));
        }

        @Override
        public double getDouble(int index) {
            return JBValues.toDouble(at(index));
        }

        @Override
        public String getString(int index) {
            // Int 5 and double 5.0 both read as "5", a nested map or array as its JSON text, and a
            // callback as null.
            return JBValues.toText(at(index));
        }

        @Override
        public JBMap getJBMap(int index) {
            Object value = at(index);
            return value instanceof JBMap ? (JBMap) value : null;
        }

        @Override
        public JBArray getJBArray(int index) {
            Object value = at(index);
            return value instanceof JBArray ? (JBArray) value : null;
        }

        @Override
        public JBCallback getCallback(int index) {
            Object value = at(index);
            return value instanceof JBCallback ? (JBCallback) value : null;
        }

        @Override
        public Object get(int index) {
            return at(index);
        }

        @Override
        public String toJson() {
            StringBuilder builder = new StringBuilder("[");
            for (int i = 0; i < values.size(); i++) {
                if (i > 0) {
                    builder.append(',');
                }
                Object value = values.get(i);
                // Callbacks have no JSON form; writing null in their place keeps the array's
                // length and the positions of the later elements for the page.
                builder.append(value instanceof JBCallback ? "null" : JBValues.toJson(value));
            }
            return builder.append(']').toString();
        }

        @Override
        public String toString() {
            return toJson();
        }
    }
}
