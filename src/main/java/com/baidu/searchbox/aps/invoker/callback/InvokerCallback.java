package com.baidu.searchbox.aps.invoker.callback;

import android.content.Context;

import com.baidu.searchbox.plugin.api.PluginInvokeException;

import java.lang.reflect.InvocationTargetException;

/**
 * 当前APP提供的回调接口
 * 不要随便修改
 */
public abstract class InvokerCallback{

    public static final String META_DATA_NAME = "aps.plugin.callback.invoker";

    /**
     * 在插件中调用宿主方法，宿主增加跨进程的能力
     * @param calleeType
     * @param methodName
     * @param parameterTypes
     * @param methodArgs
     * @param signature
     * @return
     * @throws NoSuchMethodException
     * @throws PluginInvokeException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public abstract Object onInvokeHostInHost(int calleeType, String methodName, Class<?>[] parameterTypes, Object[] methodArgs, String signature)
            throws NoSuchMethodException, PluginInvokeException, IllegalArgumentException, IllegalAccessException, InvocationTargetException;

    /**
     * 支持多进程，方案原封不动透传到业务方
     * @return
     */
    public abstract boolean supportMultiProcess();

    /**
     * 调用插件前回调
     * @param action
     * @param dataString
     */
    public void onUrlInvokePluginBefore(String action, String dataString){}

    /**
     * 对调用插件传递的data进行解析
     * @param action
     * @param dataString
     * @return 返回null，data=action+dataString
     */
    public Object[] parseUrlInvokePluginOptionInHost(String action, String dataString) {
        return null;
    };

    /**
     * 使用PluginInvoker.invokePlugin接口调用宿主中代码
     * @param context
     * @param packageName
     * @param methodName
     * @return
     */
    public boolean onInvokePluginInHost(Context context, String packageName, String methodName, String from) {
        return false;
    }
}
