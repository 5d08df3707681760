/*
 * Read access by index to an array from the page, with a typed getter for each kind of value, a
 * raw get, and its JSON text.
 */
package com.baidu.hi.jsbridge.module;

/**
 * An array the page handed over.
 */
public interface JBArray {

    int size();

    boolean isNull(int index);

    boolean getBoolean(int index);

    int getInt(int index);

    long getLong(int index);

    double getDouble(int index);

    String getString(int index);

    JBMap getJBMap(int index);

    JBArray getJBArray(int index);

    JBCallback getCallback(int index);

    Object get(int index);

    String toJson();
}
