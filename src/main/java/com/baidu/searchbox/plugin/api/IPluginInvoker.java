package com.baidu.searchbox.plugin.api;

import android.content.Context;

import java.util.Set;

/**
 * The entry class a plugin hands to the container: the method names it offers, and the call.
 */
public interface IPluginInvoker {

    Set<String> getMethodList();

    void invoke(Context context, String pkgName, String method, String params, InvokeCallback callback,
                InvokeListener[] listeners);
}
