/*
 * Unchecked wrapper that ReflectionHelper throws in place of the checked reflection exceptions it
 * catches.
 */
package com.baidu.megapp.packing.reflect;

public class ReflectionException extends RuntimeException {

    public ReflectionException() {
    }

    public ReflectionException(Throwable th) {
        super(th);
    }

}
