package com.baidu.megapp;

import com.baidu.megapp.proxy.activity.ActivityProxy;
import com.baidu.megapp.proxy.activity.RootActivityExt;

/**
 * Picks the host activity that runs a plugin's activity: the proxy of the host's main process, or
 * the one of the plugin process for plugins that run there. The host declares one proxy per
 * process, so the target's class and theme don't change the choice; the theme is applied by the
 * proxy itself.
 */
public class ProxyActivityResolver {

    private static final ProxyActivityResolver sInstance = new ProxyActivityResolver();

    public static ProxyActivityResolver getInstance() {
        return sInstance;
    }

    public Class<?> resolve(Class<?> targetClass, int theme, boolean useExt) {
        return useExt ? RootActivityExt.class : ActivityProxy.class;
    }
}
