/*
 * Answers the plugin framework's cross-process callbacks for this host. Most hooks only log and
 * return neutral results. The one piece of shared state is a synchronized list of plugin
 * activities. Activities enter the list through the created hook and leave it through the
 * destroyed hook. So the live count and the clear operation see only activities whose created hook
 * ran here and whose destroyed hook has not yet run. Clearing copies the list, then finishes each
 * activity outside the lock, and relies on the later destroy hooks to shrink the list.
 */
package com.baidu.hi.plugin.callback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.IInterface;

import com.baidu.hi.utils.LogUtil;
import com.baidu.searchbox.aps.base.callback.ProcessCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 插件化跨进程回调实现类，以下方法均未实现，仅打印日志
 */
public class PluginProcessCallbackImpl extends ProcessCallback {
    /**
     * Every hook here logs; besides, the lifecycle hooks keep the live plugin activities. The query methods answer false and the conversion methods return
     * null, so this host claims no object type for cross-process serialization.
     */
    private static final String TAG = "PluginProcessCallbackImpl";

    /** Plugin activities created and not yet destroyed in this process, for the live count and clearing. */
    private final List<Activity> liveActivities = new ArrayList<Activity>();


    @Override
    protected Object serializeObjectInHost(Object object) {
        LogUtil.APSD(TAG, "--- serializeObjectInHost ---");
        return null;
    }

    @Override
    protected Object deserializeIBinderInHost(IInterface binder) {
        LogUtil.APSD(TAG, "--- deserializeIBinderInHost ---");
        return null;
    }

    @Override
    protected Object deserializeNotIBinderInHost(Object object) {
        LogUtil.APSD(TAG, "--- deserializeNotIBinderInHost ---");
        return null;
    }

    @Override
    public boolean isSerializableInHost(Object object) {
        LogUtil.APSD(TAG, "--- isSerializableInHost ---");
        return false;
    }

    @Override
    public boolean isIBinderDeserializableInHost(IInterface binder) {
        LogUtil.APSD(TAG, "--- isIBinderDeserializableInHost ---");
        return false;
    }

    @Override
    public boolean isNotIBinderDeserializableInHost(Object object) {
        LogUtil.APSD(TAG, "--- isNotIBinderDeserializableInHost ---");
        return false;
    }

    @Override
    public void onStartHandleExceptionInOtherProcess() {
        LogUtil.APSD(TAG, "--- onStartHandleExceptionInOtherProcess ---");
    }

    /**
     * The lifecycle hooks ignore the isLaunchActivity flag; created and destroyed keep the list of
     * live plugin activities.
     */
    @Override
    public void onPluginActivityCreated(Activity activity,
            Bundle savedInstanceState, boolean isLaunchActivity) {
        LogUtil.APSD(TAG, "--- onPluginActivityCreated ---");
        // A null activity is skipped so the list never holds null; the clear loop would otherwise
        // throw when it calls isFinishing on that entry.
        if (activity != null) {
            // The list itself is the lock, shared with the destroy hook, the count and the clear
            // snapshot, so add, remove, size and copy on the plain ArrayList never interleave.
            synchronized (liveActivities) {
                liveActivities.add(activity);
            }
        }
    }

    @Override
    public void onPluginActivityStarted(Activity activity,
            boolean isLaunchActivity) {
        LogUtil.APSD(TAG, "--- onPluginActivityStarted ---");
    }

    @Override
    public void onPluginActivityResumed(Activity activity,
            boolean isLaunchActivity) {
        LogUtil.APSD(TAG, "--- onPluginActivityResumed ---");
    }

    @Override
    public void onPluginActivityPaused(Activity activity,
            boolean isLaunchActivity) {
        LogUtil.APSD(TAG, "--- onPluginActivityPaused ---");
    }

    @Override
    public void onPluginActivityStopped(Activity activity,
            boolean isLaunchActivity) {
        LogUtil.APSD(TAG, "--- onPluginActivityStopped ---");
    }

    @Override
    public void onPluginActivitySaveInstanceState(Activity activity,
            Bundle outState, boolean isLaunchActivity) {
        LogUtil.APSD(TAG, "--- onPluginActivitySaveInstanceState ---");
    }

    @Override
    public void onPluginActivityDestroyed(Activity activity, boolean isLaunchActivity) {
        LogUtil.APSD(TAG, "--- onPluginActivityDestroyed ---");
        synchronized (liveActivities) {
            // ArrayList.remove drops only the first entry that is equal to the argument. An
            // activity created twice without a destroy between stays in the list once. A null or
            // unknown activity leaves the list unchanged.
            liveActivities.remove(activity);
        }
    }

    @Override
    public int getLiveActivityNumInHost() {
        synchronized (liveActivities) {
            // Example: three creates and one destroy give 2. Unlike the other hooks, this one
            // writes no log line.
            return liveActivities.size();
        }
    }

    /**
     * Finishes every live plugin activity; each leaves the list when its destroy hook runs.
     */
    @Override
    public void clearActivityTaskInHost() {
        LogUtil.APSD(TAG, "--- clearActivityTaskInHost ---");
        List<Activity> activities;
        synchronized (liveActivities) {
            // Finishing from a copy lets destroy hooks remove entries, even re-entrantly, without
            // a ConcurrentModificationException from this loop. It also keeps finish from running
            // while the lock is held.
            activities = new ArrayList<Activity>(liveActivities);
        }
        for (Activity activity : activities) {
            // Activities already finishing are skipped so finish is not requested twice. They
            // leave the list only when destroyed, so the count can stay above zero right after
            // this call.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    @Override
    public void onRestartAppBefore(String reason) {
        LogUtil.APSD(TAG, "--- onRestartAppBefore ---");
    }

    @Override
    protected Intent getRestartAppIntentInHost(String reason) {
        LogUtil.APSD(TAG, "--- getRestartAppIntentInHost ---");
        // A null intent means this host supplies no restart intent of its own.
        return null;
    }

    @Override
    public void onHandleCompatibleInHost(int errorCode, String method, Class<?>[] params, Object[] args, String message) {
        LogUtil.APSD(TAG, "--- onHandleCompatibleInHost ---");
    }
}
