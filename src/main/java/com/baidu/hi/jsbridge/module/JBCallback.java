package com.baidu.hi.jsbridge.module;

/**
 * A function the page handed over as an argument. apply calls it in the page with the given
 * arguments (numbers, booleans, strings, JBMap and JBArray values).
 */
public interface JBCallback {
    void apply(Object... args);
}
