/*
 * Subclasses the base PluginInvoker and forwards every invoke call to it unchanged, so calls
 * behave the same as the base class.
 */
package com.baidu.hi.hpOfficeScreen.local;

import android.content.Context;

import com.baidu.searchbox.plugin.api.InvokeCallback;
import com.baidu.searchbox.plugin.api.InvokeListener;

public class PluginInvoker extends com.baidu.hi.hpOfficeScreen.PluginInvoker {
    @Override
    public void invoke(Context context,
                       String pluginId,
                       String methodName,
                       String params,
                       InvokeCallback callback,
                       InvokeListener[] listeners) {
        super.invoke(context, pluginId, methodName, params, callback, listeners);
    }
}
