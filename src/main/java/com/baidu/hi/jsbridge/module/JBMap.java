package com.baidu.hi.jsbridge.module;

import java.util.Set;

/**
 * An object the page handed over. A getter for a key that is missing or of another kind gives
 * null (or 0 / false for the primitive getters).
 */
public interface JBMap {

    boolean hasKey(String name);

    boolean isNull(String name);

    Set<String> keySet();

    int size();

    boolean getBoolean(String name);

    int getInt(String name);

    long getLong(String name);

    double getDouble(String name);

    /**
     * Numbers and booleans come back as their text; an object or array as its JSON text.
     */
    String getString(String name);

    JBMap getJBMap(String name);

    JBArray getJBArray(String name);

    JBCallback getCallback(String name);

    Object get(String name);

    /**
     * The JSON text of the object, callbacks left out.
     */
    String toJson();
}
