package com.baidu.megapp.util;

import com.baidu.megapp.packing.reflect.ReflectionHelper;

/**
 * Calls a method by name through reflection.
 */
public class MethodInvoker {

    /**
     * Calls the method of that name on target whose parameters take args (hidden and inherited
     * methods included) and returns its result; a void method gives target back. Failures throw
     * ReflectionException.
     */
    public static Object call(Object target, String methodName, Object... args) {
        return ReflectionHelper.forObject(target).callMethod(methodName, args).get();
    }
}
