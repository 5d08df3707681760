/*
 * Fallback InvokerCallback used by InvokerCallbackController when the host declares none: host
 * invocation returns null and multi-process support is reported as false, while the URL and plugin
 * hooks keep the base class's no-op defaults.
 */
package com.baidu.searchbox.aps.invoker.callback.impl;

import com.baidu.searchbox.aps.invoker.callback.InvokerCallback;
import com.baidu.searchbox.plugin.api.PluginInvokeException;

import java.lang.reflect.InvocationTargetException;

/**
 * 默认的回调实现，不做任何处理
 */
public class DefaultInvokerCallback extends InvokerCallback{

    @Override
    public Object onInvokeHostInHost(int calleeType, String methodName, Class<?>[] parameterTypes, Object[] methodArgs, String signature) throws NoSuchMethodException, PluginInvokeException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        return null;
    }

    @Override
    public boolean supportMultiProcess() {
        return false;
    }
}
