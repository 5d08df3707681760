package com.baidu.hi.ttsplugin;

import android.content.Context;

import com.baidu.searchbox.plugin.api.IPluginInvoker;
import com.baidu.searchbox.plugin.api.InvokeCallback;
import com.baidu.searchbox.plugin.api.InvokeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stands in for the TTS plugin's entry class in tests (the plugin's classes come from the host's
 * loader, as on the JVM no dex loads): it keeps each call's method and parameter.
 */
public class PluginInvoker implements IPluginInvoker {

    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public Set<String> getMethodList() {
        return new HashSet<String>();
    }

    @Override
    public void invoke(Context context, String pkgName, String method, String params, InvokeCallback callback,
                       InvokeListener[] listeners) {
        CALLS.add(method + ":" + params);
    }
}
