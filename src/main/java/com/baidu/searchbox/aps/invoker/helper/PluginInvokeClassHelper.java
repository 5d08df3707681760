/*
 * Wraps a plugin class loaded through PluginInvoker.invokePluginClass. The constructor loads the
 * class and creates an instance at once, using either the no-arg constructor or the public
 * constructor matching the runtime types of initargs. invokeMethod calls public methods on that
 * instance by name and argument types. setInterface builds a dynamic proxy for a plugin interface
 * and passes it to a declared single-parameter method. Every reflective failure is printed in
 * debug builds, reported to the optional listener, and rethrown as PluginInvokeException carrying
 * only the exception's text.
 */
package com.baidu.searchbox.aps.invoker.helper;

import android.text.TextUtils;

import com.baidu.megapp.api.TargetActivator;
import com.baidu.megapp.util.MegUtils;
import com.baidu.searchbox.aps.base.PluginManager;
import com.baidu.searchbox.plugin.api.PluginInvokeException;
import com.baidu.searchbox.plugin.api.PluginInvoker;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 支持调用插件类或者其方法，并做类型转换
 */
public class PluginInvokeClassHelper {

    private Class<?> mClazz;
    private Object mObject;
    private Constructor<?> mConstructor;
    private String mPackageName;
    private boolean mIgnoreProccess = false;

    /**
     * Shorter overloads default to no error listener and ignoreProccess false.
     */
    public PluginInvokeClassHelper(String packageName, String className, String alias, Object[] initargs) throws PluginInvokeException {
        this(packageName, className, alias, initargs, null, false);
    }

    public PluginInvokeClassHelper(String packageName, String className, String alias, Object[] initargs, InvokerErrorListener invokerErrorListener) throws PluginInvokeException {
        this(packageName, className, alias, initargs, invokerErrorListener, false);
    }

    public PluginInvokeClassHelper(String packageName, String className, String alias, Object[] initargs, boolean ignoreProccess) throws PluginInvokeException{
        this(packageName, className, alias, initargs, null, ignoreProccess);
    }

    public interface InvokerErrorListener {
        /**
         * invoke插件类或者方法失败的回调
         * @param ex 异常信息
         */
        void onInvokeError(final Exception ex);
    }

    public PluginInvokeClassHelper(String packageName, String className, String alias, Object[] initargs, InvokerErrorListener invokerErrorListener, boolean ignoreProccess) throws PluginInvokeException {
        // Stored so that setInterface loads the interface class with the same ignoreProccess
        // setting as the main class.
        this.mIgnoreProccess = ignoreProccess;
        init(packageName, className, alias, initargs, invokerErrorListener, ignoreProccess);
    }

    /**
     * 获取函数传入的类型
     * @return
     */
    private Class[] getClassTypes(Object[] initargs) {
        // Boxed arguments map to primitive types, so only primitive parameters match them. For
        // example, {5, "a", null} gives {int, String, Object}, and an Integer argument will not
        // find a method declared with an Integer parameter. Lookups are exact, so a subclass
        // argument does not match a parameter of its supertype.
        Class classes[] = new Class[initargs.length];
        int i = 0;
        for(Object arg : initargs){
            if(arg == null){
                classes[i++] = Object.class;
            }else if(arg instanceof Boolean){
                classes[i++] = boolean.class; //包装类型对应基本类型
            }else if(arg instanceof Byte){
                classes[i++] = byte.class;
            }else if(arg instanceof Character){
                classes[i++] = char.class;
            }else if(arg instanceof Short){
                classes[i++] = short.class;
            }else if(arg instanceof Integer){
                classes[i++] = int.class;
            }else if(arg instanceof Long){
                classes[i++] = long.class;
            }else if(arg instanceof Float){
                classes[i++] = float.class;
            }else if(arg instanceof Double){
                classes[i++] = double.class;
            }else{
                classes[i++] = arg.getClass();
            }
        }
        return classes;
    }

    private void init(String packageName, String className, String alias, Object[] initargs, InvokerErrorListener invokerErrorListener, boolean ignoreProccess)
            throws PluginInvokeException{
        try{
            mClazz = PluginInvoker.invokePluginClass(packageName, className, alias, ignoreProccess);
            mPackageName = packageName;
            // A null class leaves mObject null, so invokeMethod later returns null and
            // setInterface does nothing.
            if(mClazz != null){
                if(initargs != null && initargs.length > 0){
                    Class types[] = getClassTypes(initargs);
                    // getConstructor sees only public constructors whose parameter types equal the
                    // computed array exactly.
                    mConstructor = mClazz.getConstructor(types);
                    mObject = mConstructor.newInstance(initargs);
                }else{
                    // A null or empty initargs uses the public no-arg constructor.
                    mObject = mClazz.newInstance();
                }
            }
        }catch(Exception ex){
           // The listener is told before the throw, and the new exception keeps only the message
           // text, not the original as its cause.
           notifyInvokerError(invokerErrorListener, ex);
           throw new PluginInvokeException(ex.toString());
        }
    }

    /**
     * 打印异常并通知监听者
     * @param invokerErrorListener
     * @param ex
     */
    private void notifyInvokerError(InvokerErrorListener invokerErrorListener, Exception ex) {
        if (MegUtils.isDebug()) {
            ex.printStackTrace();
        }
        if (invokerErrorListener != null) {
            invokerErrorListener.onInvokeError(ex);
        }
    }

    public Object invokeMethod(String methodName, Object[] args) throws PluginInvokeException{
        return invokeMethod(methodName, args, null);
    }

    /**
     * 按参数的运行时类型查找并调用插件对象的方法
     * @param methodName
     * @param args
     * @return
     */
    public Object invokeMethod(String methodName, Object[] args, InvokerErrorListener invokerErrorListener) throws PluginInvokeException{
        Object tempObject = null;
        // A missing instance or an empty method name returns null without error or listener call.
        if(null != mObject && !TextUtils.isEmpty(methodName)){
            try{
                Method method;
                if(args != null && args.length > 0){
                    Class types[] = getClassTypes(args);
                    method = mClazz.getMethod(methodName, types);
                    // An exception thrown inside the plugin method arrives as
                    // InvocationTargetException and is wrapped like any lookup failure. A void
                    // method yields null.
                    tempObject = method.invoke(mObject, args);
                }else{
                    method = mClazz.getMethod(methodName);
                    tempObject = method.invoke(mObject);
                }
            }catch(Exception ex){
                notifyInvokerError(invokerErrorListener, ex);
                throw new PluginInvokeException(ex.toString());
            }
        }
        return tempObject;
    }

    public void setInterface(String interfaceName, String methodName, InvocationHandler handler) throws PluginInvokeException {
        setInterface(interfaceName, methodName, handler, null);
    }

    /**
     * 设置接口回调，目的是调用一个带接口类为参数的方法
     * 使用动态代理实现，调用第三方库的某个方法
     * @param interfaceName
     * @param methodName
     * @param handler
     */
    public void setInterface(String interfaceName, String methodName, InvocationHandler handler,InvokerErrorListener invokerErrorListener) throws PluginInvokeException {
        // If any precondition fails, nothing happens and no error is reported.
        if(null != mClazz && null != mObject && !TextUtils.isEmpty(interfaceName) && !TextUtils.isEmpty(methodName)) {
            try {
                Class<?> interfaceclass = PluginInvoker.invokePluginClass(mPackageName, interfaceName, null, mIgnoreProccess);
                Object object = null;
                // The proxy is defined in the plugin's class loader so that the interface type
                // loaded from the plugin resolves there.
                ClassLoader classLoader = TargetActivator.loadAndGetClassLoader(PluginManager.getAppContext(), mPackageName, false);
                object = Proxy.newProxyInstance(classLoader, new Class[]{interfaceclass}, handler);
                // getDeclaredMethod finds only a method declared in mClazz itself, taking exactly
                // one parameter of the interface type, and it is invoked with the proxy as that
                // argument.
                Method method = mClazz.getDeclaredMethod(methodName, interfaceclass);
                method.invoke(mObject, object);
            } catch (Exception ex) {
                notifyInvokerError(invokerErrorListener, ex);
                throw new PluginInvokeException(ex.toString());
            }
        }
    }
}
