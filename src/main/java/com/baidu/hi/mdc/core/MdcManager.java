/*
 * Routes calls between modules through dynamic proxies. ProtocolInterpreter keeps one
 * implementation per service interface in a concurrent map, and create returns a
 * java.lang.reflect.Proxy of that interface whose handler looks the implementation up on every
 * call. Because the lookup happens on each call, a caller can be created before its implementation
 * is registered, and it follows later register and unregister calls. The single MdcManager
 * registers QrService when it is built, so that service is present from the first getInstance.
 */
package com.baidu.hi.mdc.core;

import com.baidu.hi.openapis.caller.QrService;
import com.baidu.hi.qrplugin.QrServiceStandIn;
import com.baidu.hi.utils.LogUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Calls between modules that don't know each other: a module registers its implementation of a
 * caller interface (for example the QR scanner), and others call it through the interface that
 * the protocol interpreter creates.
 */
public class MdcManager {

    private static volatile MdcManager instance;

    private final ProtocolInterpreter protocolInterpreter = new ProtocolInterpreter();

    private MdcManager() {
        // the plugins' services: the QR code plugin's (its stand-in here)
        protocolInterpreter.register(QrService.class, new QrServiceStandIn());
    }

    public static MdcManager getInstance() {
        // Double-checked locking: the volatile field makes the fully constructed instance visible
        // to threads that skip the synchronized block.
        if (instance == null) {
            synchronized (MdcManager.class) {
                if (instance == null) {
                    instance = new MdcManager();
                }
            }
        }
        return instance;
    }

    public ProtocolInterpreter getProtocolInterpreter() {
        return protocolInterpreter;
    }

    /**
     * Makes callers for the registered implementations. A call through a caller whose
     * implementation is not registered does nothing and returns the type's empty value (null,
     * false, 0).
     */
    public static class ProtocolInterpreter {

        private final Map<Class<?>, Object> implementations = new ConcurrentHashMap<>();

        public <T> void register(Class<T> service, T implementation) {
            // ConcurrentHashMap refuses null values, so a null implementation removes the service
            // instead, which sends its callers down the empty-value path.
            if (implementation == null) {
                implementations.remove(service);
            } else {
                implementations.put(service, implementation);
            }
        }

        public <T> void unregister(Class<T> service) {
            implementations.remove(service);
        }

        @SuppressWarnings("unchecked")
        public <T> T create(final Class<T> service) {
            return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // equals, hashCode and toString are answered by the handler object itself, not
                    // forwarded to the implementation.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    Object target = implementations.get(service);
                    if (target == null) {
                        LogUtil.w("MdcManager", "no implementation of " + service.getName() + " for " + method.getName());
                        return emptyValue(method.getReturnType());
                    }
                    try {
                        return method.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        // Unwrapping hands the caller the implementation's own exception rather
                        // than the reflection wrapper.
                        throw e.getCause();
                    }
                }
            });
        }

        static Object emptyValue(Class<?> type) {
            // A proxy method with a primitive return type can't return null without failing on
            // unboxing, so each primitive gets its zero; for example, a boolean call gets false
            // and a void call gets null.
            if (!type.isPrimitive() || type == void.class) {
                return null;
            }
            if (type == boolean.class) {
                return false;
            }
            if (type == char.class) {
                return (char) 0;
            }
            if (type == long.class) {
                return 0L;
            }
            if (type == float.class) {
                return 0f;
            }
            if (type == double.class) {
                return 0d;
            }
            if (type == byte.class) {
                return (byte) 0;
            }
            if (type == short.class) {
                return (short) 0;
            }
            // int is the only primitive not checked above, so it gets 0 here.
            return 0;
        }
    }
}
