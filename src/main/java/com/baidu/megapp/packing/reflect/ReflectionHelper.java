/*
 * Wraps either a Class, for static members, or an object instance, and offers chained reflective
 * field access, method calls and construction on it. getTargetClass decides which class is
 * searched. Field and method lookups try public members first, then declared members up the
 * superclass chain. Method calls and construction fall back from exact parameter types to a looser
 * match that boxes primitives and lets null fit any parameter. Results come back wrapped again,
 * and caught checked exceptions are rethrown as ReflectionException.
 */
package com.baidu.megapp.packing.reflect;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

public class ReflectionHelper {
    /**
     * True when target is a Class whose static members are addressed; false when target is an
     * instance.
     */
    private final boolean fromClass;
    private final Object target;

    /**
     * Stands in for the type of a null argument when matching parameters.
     */
    private static class NullMarker {
        private NullMarker() {
        }
    }

    private ReflectionHelper(Class<?> clazz) {
        this.target = clazz;
        this.fromClass = true;
    }

    private ReflectionHelper(Object object) {
        this.target = object;
        this.fromClass = false;
    }

    public static ReflectionHelper forClass(Class<?> clazz) {
        return new ReflectionHelper(clazz);
    }

    public static ReflectionHelper forObject(Object object) {
        return new ReflectionHelper(object);
    }

    /**
     * Non-public constructors are opened first. Any failure, including one thrown by the
     * constructor itself, becomes ReflectionException.
     */
    private static ReflectionHelper construct(Constructor<?> constructor, Object... args) throws ReflectionException {
        try {
            return forObject(makeAccessible(constructor).newInstance(args));
        } catch (Exception e) {
            throw new ReflectionException(e);
        }
    }

    /**
     * For a void method the helper wraps the receiver again so calls can be chained; otherwise it
     * wraps the return value, which may be null. For a Class target the Class object is the
     * receiver, which Method.invoke ignores for static methods.
     */
    private static ReflectionHelper invokeMethod(Method method, Object object,
            Object... args) throws ReflectionException {
        try {
            makeAccessible(method);
            if (method.getReturnType() == Void.TYPE) {
                method.invoke(object, args);
                return forObject(object);
            }
            return forObject(method.invoke(object, args));
        } catch (Exception e) {
            throw new ReflectionException(e);
        }
    }

    /**
     * Calls setAccessible only when needed: a public member of a public class is returned
     * untouched, and null passes through.
     */
    public static <T extends AccessibleObject> T makeAccessible(T accessibleObject) {
        if (accessibleObject == null) {
            return null;
        }
        if (accessibleObject instanceof Member) {
            Member member = (Member) accessibleObject;
            if (Modifier.isPublic(member.getModifiers())
                    && Modifier.isPublic(member.getDeclaringClass().getModifiers())) {
                return accessibleObject;
            }
        }
        if (!accessibleObject.isAccessible()) {
            accessibleObject.setAccessible(true);
        }
        return accessibleObject;
    }

    /**
     * Matches parameter types exactly. getMethod finds public methods, including inherited ones;
     * then getDeclaredMethod is tried on each class up the chain to reach non-public ones. An
     * Integer argument type does not find a method declared with int here.
     */
    private Method findMethod(String name, Class<?>[] parameterTypes) throws NoSuchMethodException {
        Class searchType = getTargetClass();
        try {
            return searchType.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            while (true) {
                try {
                    return searchType.getDeclaredMethod(name, parameterTypes);
                } catch (NoSuchMethodException e2) {
                    searchType = searchType.getSuperclass();
                    if (searchType == null) {
                        throw new NoSuchMethodException();
                    }
                }
            }
        }
    }

    private boolean methodMatches(Method method, String name, Class<?>[] parameterTypes) {
        return method.getName().equals(name)
                && parametersMatch(method.getParameterTypes(), parameterTypes);
    }

    private boolean parametersMatch(Class<?>[] thisParameters, Class<?>[] givenParameters) {
        if (thisParameters.length != givenParameters.length) {
            return false;
        }
        for (int i = 0; i < givenParameters.length; i++) {
            // NullMarker, standing for a null argument, fits any parameter. Both sides are boxed
            // before isAssignableFrom, so an int parameter accepts an Integer. A long parameter
            // rejects an Integer, since Long is not assignable from Integer.
            if (givenParameters[i] != NullMarker.class
                    && !wrapPrimitive(thisParameters[i])
                            .isAssignableFrom(wrapPrimitive(givenParameters[i]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Non-primitive classes and null come back unchanged.
     */
    public static Class<?> wrapPrimitive(Class<?> clazz) {
        if (clazz == null) {
            return null;
        }
        if (clazz.isPrimitive()) {
            if (Boolean.TYPE == clazz) {
                return Boolean.class;
            }
            if (Integer.TYPE == clazz) {
                return Integer.class;
            }
            if (Long.TYPE == clazz) {
                return Long.class;
            }
            if (Short.TYPE == clazz) {
                return Short.class;
            }
            if (Byte.TYPE == clazz) {
                return Byte.class;
            }
            if (Double.TYPE == clazz) {
                return Double.class;
            }
            if (Float.TYPE == clazz) {
                return Float.class;
            }
            if (Character.TYPE == clazz) {
                return Character.class;
            }
            if (Void.TYPE == clazz) {
                return Void.class;
            }
        }
        return clazz;
    }

    /**
     * Lets callers pass a helper where a raw value is expected, as setField does.
     */
    private static Object unwrap(Object object) {
        return object instanceof ReflectionHelper ? ((ReflectionHelper) object).get() : object;
    }

    /**
     * Fallback for callMethod: returns the first public method, then the first declared method up
     * the superclass chain, that parametersMatch accepts. When several overloads fit, which one
     * wins depends on the order the reflection arrays come back in.
     */
    private Method findSimilarMethod(String name, Class<?>[] parameterTypes) throws NoSuchMethodException {
        Class searchType = getTargetClass();
        for (Method method : searchType.getMethods()) {
            if (methodMatches(method, name, parameterTypes)) {
                return method;
            }
        }
        do {
            for (Method method2 : searchType.getDeclaredMethods()) {
                if (methodMatches(method2, name, parameterTypes)) {
                    return method2;
                }
            }
            searchType = searchType.getSuperclass();
        } while (searchType != null);
        throw new NoSuchMethodException("No similar method " + name + " with params "
                + Arrays.toString(parameterTypes) + " could be found on type " + getTargetClass()
                + ".");
    }

    /**
     * Uses the runtime classes of the arguments; a null args array yields no parameter types.
     */
    private static Class<?>[] parameterTypesOf(Object... args) {
        Class<?>[] types;
        if (args == null) {
            types = new Class[0];
        } else {
            types = new Class[args.length];
            for (int index = 0; index < args.length; index++) {
                Object arg = args[index];
                types[index] = arg == null ? NullMarker.class : arg.getClass();
            }
        }
        return types;
    }

    /**
     * Class.forName here uses the loader that defined ReflectionHelper.
     */
    public static ReflectionHelper forName(String className) throws ReflectionException {
        return forClass(loadClass(className));
    }

    /**
     * Unlike findMethod, this makes non-public fields accessible before returning them. When no
     * class declares the name, the exception from getField becomes the wrapped cause.
     */
    private Field findField(String name) throws ReflectionException {
        Class searchType = getTargetClass();
        try {
            return searchType.getField(name);
        } catch (NoSuchFieldException e) {
            while (true) {
                try {
                    return makeAccessible(searchType.getDeclaredField(name));
                } catch (NoSuchFieldException e2) {
                    searchType = searchType.getSuperclass();
                    if (searchType == null) {
                        throw new ReflectionException(e);
                    }
                }
            }
        }
    }

    private static Class<?> loadClass(String name) throws ReflectionException {
        try {
            return Class.forName(name);
        } catch (Exception e) {
            throw new ReflectionException(e);
        }
    }

    public ReflectionHelper setField(String name, Object value) throws ReflectionException {
        try {
            Field field = findField(name);
            field.setAccessible(true);
            field.set(this.target, unwrap(value));
            return this;
        } catch (Exception e) {
            throw new ReflectionException(e);
        }
    }

    /**
     * Example: callMethod("setCount", 5) boxes 5 to Integer, so a method declared as setCount(int)
     * fails the exact lookup and is then found by findSimilarMethod.
     */
    public ReflectionHelper callMethod(String name, Object... args) throws ReflectionException {
        Class<?>[] types = parameterTypesOf(args);
        try {
            return invokeMethod(findMethod(name, types), this.target, args);
        } catch (NoSuchMethodException e) {
            try {
                return invokeMethod(findSimilarMethod(name, types), this.target, args);
            } catch (NoSuchMethodException e2) {
                throw new ReflectionException(e2);
            }
        }
    }

    /**
     * Only the target class's own declared constructors are considered: first by exact types, then
     * the first one that parametersMatch accepts.
     */
    public ReflectionHelper create(Object... args) throws ReflectionException {
        Class<?>[] types = parameterTypesOf(args);
        try {
            return construct(getTargetClass().getDeclaredConstructor(types), args);
        } catch (NoSuchMethodException e) {
            for (Constructor<?> constructor : getTargetClass().getDeclaredConstructors()) {
                if (parametersMatch(constructor.getParameterTypes(), types)) {
                    return construct(constructor, args);
                }
            }
            throw new ReflectionException(e);
        }
    }

    /**
     * Unchecked cast; a wrong expected type surfaces as ClassCastException at the caller.
     */
    public <T> T get() {
        return (T) this.target;
    }

    public <T> T readField(String name) throws ReflectionException {
        return (T) fieldOf(name).get();
    }

    /**
     * For a Class target the field must be static, since the Class object is passed as the
     * instance.
     */
    public ReflectionHelper fieldOf(String name) throws ReflectionException {
        try {
            return forObject(findField(name).get(this.target));
        } catch (Exception e) {
            throw new ReflectionException(e);
        }
    }

    public Class<?> getTargetClass() {
        // An instance helper wrapping null, as fieldOf can produce, throws NullPointerException
        // here.
        return this.fromClass ? (Class) this.target : this.target.getClass();
    }

    /**
     * Passes an empty array so that parameterTypesOf yields no types and only no-argument methods
     * match.
     */
    public ReflectionHelper callNoArgs(String methodName) throws ReflectionException {
        return callMethod(methodName, new Object[0]);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hashing follow the wrapped target, so two helpers around the same object
        // are equal.
        return (obj instanceof ReflectionHelper)
                && this.target.equals(((ReflectionHelper) obj).get());
    }

    @Override
    public int hashCode() {
        return this.target.hashCode();
    }

    @Override
    public String toString() {
        return this.target.toString();
    }

}
