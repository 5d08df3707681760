package com.baidu.searchbox.aps.base.callback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The host's part in running plugins in other processes: which objects may cross a process and
 * how the host's own types are turned into something that can, and the lifecycle of plugin
 * activities. Plain values (strings, numbers, parcelables, serializables, binders) cross as they
 * are; anything else only if the host takes it.
 */
public abstract class ProcessCallback {

    public abstract boolean isSerializableInHost(Object object);

    protected abstract Object serializeObjectInHost(Object object);

    public abstract boolean isIBinderDeserializableInHost(IInterface binder);

    protected abstract Object deserializeIBinderInHost(IInterface binder);

    public abstract boolean isNotIBinderDeserializableInHost(Object object);

    protected abstract Object deserializeNotIBinderInHost(Object object);

    public abstract void onStartHandleExceptionInOtherProcess();

    public abstract void onPluginActivityCreated(Activity activity, Bundle savedInstanceState, boolean isLaunchActivity);

    public abstract void onPluginActivityStarted(Activity activity, boolean isLaunchActivity);

    public abstract void onPluginActivityResumed(Activity activity, boolean isLaunchActivity);

    public abstract void onPluginActivityPaused(Activity activity, boolean isLaunchActivity);

    public abstract void onPluginActivityStopped(Activity activity, boolean isLaunchActivity);

    public abstract void onPluginActivitySaveInstanceState(Activity activity, Bundle outState, boolean isLaunchActivity);

    public abstract void onPluginActivityDestroyed(Activity activity, boolean isLaunchActivity);

    public abstract void onRestartAppBefore(String reason);

    protected abstract Intent getRestartAppIntentInHost(String reason);

    /** How many plugin activities are alive in this (the plugin) process. */
    public abstract int getLiveActivityNumInHost();

    /** Finishes the plugin activities alive in this (the plugin) process. */
    public abstract void clearActivityTaskInHost();

    public abstract void onHandleCompatibleInHost(int errorCode, String method, Class<?>[] params, Object[] args,
                                                  String message);

    /** The intent that starts the app again after a restart, as the host gives it (null: none). */
    public Intent getRestartAppIntent(String reason) {
        return getRestartAppIntentInHost(reason);
    }

    private static boolean isPlain(Object object) {
        return object == null || object instanceof CharSequence || object instanceof Number
                || object instanceof Boolean || object instanceof Character || object instanceof Parcelable
                || object instanceof Serializable || object instanceof IBinder || object instanceof IInterface;
    }

    /** Whether the object can be handed to another process. */
    public boolean isSerializable(Object object) {
        return isPlain(object) || isSerializableInHost(object);
    }

    /** The form in which the object crosses: itself, its binder, or what the host makes of it (null when it can't). */
    public Object serializeObject(Object object) {
        if (object instanceof IInterface) {
            return ((IInterface) object).asBinder();
        }
        if (isPlain(object)) {
            return object;
        }
        return isSerializableInHost(object) ? serializeObjectInHost(object) : null;
    }

    /** The object as this process uses it: the host's own type where the host knows the object, else as it came. */
    public Object deserializeObject(Object object) {
        if (object instanceof IInterface) {
            IInterface binder = (IInterface) object;
            return isIBinderDeserializableInHost(binder) ? deserializeIBinderInHost(binder) : object;
        }
        if (object != null && isNotIBinderDeserializableInHost(object)) {
            return deserializeNotIBinderInHost(object);
        }
        return object;
    }

    public Object[] serializeObjectArray(Object[] objects) {
        if (objects == null) {
            return null;
        }
        Object[] result = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            result[i] = serializeObject(objects[i]);
        }
        return result;
    }

    public Object[] deserializeObjectArray(Object[] objects) {
        if (objects == null) {
            return null;
        }
        Object[] result = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            result[i] = deserializeObject(objects[i]);
        }
        return result;
    }
}
