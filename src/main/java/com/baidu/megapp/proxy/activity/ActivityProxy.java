/*
 * Runs a plugin activity inside this host activity by forwarding each host callback to it.
 * onCreate looks up the environment and builds the target only when the plugin is already loaded;
 * otherwise target stays null, every forward is skipped and this behaves as a plain activity. In
 * each forwarded callback the system's own handling runs first, then the target, then the global
 * lifecycle listener. The activity pushed onto the environment's stack in onCreate is taken off it
 * again in onDestroy.
 */
package com.baidu.megapp.proxy.activity;

import android.content.Intent;
import android.os.Bundle;

import com.baidu.megapp.ProxyEnvironment;
import com.baidu.megapp.ma.MAActivity;
import com.baidu.megapp.util.LogUtils;

/**
 * Host activity that runs a plugin's activity. The intent names the plugin package and the target
 * class (extras megapp_extra_target_pacakgename and megapp_extra_target_activity); the target is
 * created with the plugin's class loader, attached to this activity (its context and window, with
 * the plugin's resources) and hears this activity's lifecycle; this activity enters the plugin's
 * activity stack while it lives. The listener set with MAActivity.setActivityLifecycleCallbacks
 * hears its lifecycle.
 */
public class ActivityProxy extends android.app.Activity implements com.baidu.megapp.adapter.ActivityProxyAdapter {

    /**
     * Null when the plugin wasn't loaded, no class was named, or loading or instantiating the
     * class failed; each forward checks it.
     */
    private MAActivity target;
    /**
     * Set only for a loaded plugin, even when the target failed, so onDestroy can always undo the
     * push.
     */
    private ProxyEnvironment environment;

    @Override
    public MAActivity getTarget() {
        return target;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String packageName = getIntent().getStringExtra("megapp_extra_target_pacakgename");
        String targetClassName = getIntent().getStringExtra("megapp_extra_target_activity");
        if (ProxyEnvironment.isLoaded(packageName)) {
            environment = ProxyEnvironment.getEnvironment(packageName);
            // The push happens before the target is built, so a failed target still leaves this
            // activity on the plugin's stack until onDestroy.
            environment.pushActivity(this);
            if (targetClassName != null) {
                try {
                    target = environment.getApsClassLoader().loadClass(targetClassName)
                            .asSubclass(MAActivity.class).newInstance();
                } catch (Exception e) {
                    // A failure is only logged; the activity stays open with no target and no
                    // content from the plugin.
                    LogUtils.log("MegLocalLogTracker", "ActivityProxy onCreate packageName:" + packageName
                            + " targetActivity:" + targetClassName + " Exception:" + e);
                }
            }
        }
        if (target != null) {
            // Extras must be unparcelled with the plugin's loader so the plugin's own Parcelable
            // classes resolve; this runs before target.onCreate reads them.
            getIntent().setExtrasClassLoader(environment.getApsClassLoader());
            // Attaching must come before onCreate so the target already has its context, window
            // and plugin resources when it sets up views.
            target.setActivityProxy(this, environment.getTargetResources());
            target.onCreate(savedInstanceState);
        }
        MAActivity.ActivityLifecycleCallbacks callbacks = MAActivity.getActivityLifecycleCallbacks();
        if (callbacks != null) {
            callbacks.onActivityCreated(this, savedInstanceState);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes later getIntent calls, from here or from the target, return
        // the new one.
        setIntent(intent);
        if (target != null) {
            target.onNewIntent(intent);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (target != null) {
            target.onRestart();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (target != null) {
            target.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // With a target, the system's default is skipped, so the target alone decides whether this
        // activity finishes.
        if (target != null) {
            target.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (target != null) {
            target.onStart();
        }
        MAActivity.ActivityLifecycleCallbacks callbacks = MAActivity.getActivityLifecycleCallbacks();
        if (callbacks != null) {
            callbacks.onActivityStarted(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (target != null) {
            target.onResume();
        }
        MAActivity.ActivityLifecycleCallbacks callbacks = MAActivity.getActivityLifecycleCallbacks();
        if (callbacks != null) {
            callbacks.onActivityResumed(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (target != null) {
            target.onPause();
        }
        MAActivity.ActivityLifecycleCallbacks callbacks = MAActivity.getActivityLifecycleCallbacks();
        if (callbacks != null) {
            callbacks.onActivityPaused(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (target != null) {
            target.onStop();
        }
        MAActivity.ActivityLifecycleCallbacks callbacks = MAActivity.getActivityLifecycleCallbacks();
        if (callbacks != null) {
            callbacks.onActivityStopped(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (target != null) {
            target.onSaveInstanceState(outState);
        }
        MAActivity.ActivityLifecycleCallbacks callbacks = MAActivity.getActivityLifecycleCallbacks();
        if (callbacks != null) {
            callbacks.onActivitySaveInstanceState(this, outState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (target != null) {
            target.onDestroy();
        }
        if (environment != null) {
            // Pairs with the push in onCreate; skipped when the plugin was never loaded, since
            // nothing was pushed.
            environment.removeActivity(this);
        }
        MAActivity.ActivityLifecycleCallbacks callbacks = MAActivity.getActivityLifecycleCallbacks();
        if (callbacks != null) {
            callbacks.onActivityDestroyed(this);
        }
    }
}
