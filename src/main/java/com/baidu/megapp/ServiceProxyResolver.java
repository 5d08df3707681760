package com.baidu.megapp;

import com.baidu.megapp.ma.MAIntentService;
import com.baidu.megapp.ma.MAService;
import com.baidu.megapp.proxy.ServiceProxy;

/**
 * Picks the host service that runs a plugin's service. Only the container's service bases can be
 * run; the host declares one service proxy, which serves both processes.
 */
public class ServiceProxyResolver {

    private static final ServiceProxyResolver sInstance = new ServiceProxyResolver();

    public static ServiceProxyResolver getInstance() {
        return sInstance;
    }

    public Class<?> resolve(Class<?> targetClass, boolean useExt) {
        if (!MAService.class.isAssignableFrom(targetClass) && !MAIntentService.class.isAssignableFrom(targetClass)) {
            throw new IllegalArgumentException(targetClass + " is not a plugin service");
        }
        return ServiceProxy.class;
    }
}
