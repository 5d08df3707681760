package com.baidu.megapp.ma;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Base of a plugin's activities, run inside a host proxy activity (ActivityProxy). The proxy
 * attaches itself (setActivityProxy): this activity answers as a context through the proxy, with
 * the plugin's resources, shows its views in the proxy's window, and the proxy calls its
 * lifecycle methods (onCreate … onDestroy) as the system calls the proxy's.
 */
public class MAActivity extends ContextWrapper {

    private static volatile ActivityLifecycleCallbacks sLifecycleCallbacks;

    private Activity activityProxy;
    private Resources targetResources;

    public MAActivity() {
        super(null);
    }

    /**
     * The one listener told of the lifecycle of every host activity that runs a plugin activity
     * (null: none).
     */
    public static void setActivityLifecycleCallbacks(ActivityLifecycleCallbacks callbacks) {
        sLifecycleCallbacks = callbacks;
    }

    public static ActivityLifecycleCallbacks getActivityLifecycleCallbacks() {
        return sLifecycleCallbacks;
    }

    /**
     * Called by the proxy before onCreate: the proxy becomes this activity's context and window;
     * targetResources (the plugin's, or null for the proxy's) answer getResources.
     */
    public void setActivityProxy(Activity proxy, Resources targetResources) {
        this.activityProxy = proxy;
        this.targetResources = targetResources;
        attachBaseContext(proxy);
    }

    /** The host activity that runs this one. */
    public Activity getActivity() {
        return activityProxy;
    }

    @Override
    public Resources getResources() {
        return targetResources != null ? targetResources : super.getResources();
    }

    @Override
    public AssetManager getAssets() {
        return targetResources != null ? targetResources.getAssets() : super.getAssets();
    }

    public Intent getIntent() {
        return activityProxy.getIntent();
    }

    public Window getWindow() {
        return activityProxy.getWindow();
    }

    /** Inflates with this activity (the plugin's resources) as the context. */
    public LayoutInflater getLayoutInflater() {
        return activityProxy.getLayoutInflater().cloneInContext(this);
    }

    public void setContentView(int layoutResID) {
        activityProxy.setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    public void setContentView(View view) {
        activityProxy.setContentView(view);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        activityProxy.setContentView(view, params);
    }

    public <T extends View> T findViewById(int id) {
        return activityProxy.findViewById(id);
    }

    public void setResult(int resultCode) {
        activityProxy.setResult(resultCode);
    }

    public void setResult(int resultCode, Intent data) {
        activityProxy.setResult(resultCode, data);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        activityProxy.startActivityForResult(intent, requestCode);
    }

    public void runOnUiThread(Runnable action) {
        activityProxy.runOnUiThread(action);
    }

    public void finish() {
        activityProxy.finish();
    }

    public boolean isFinishing() {
        return activityProxy.isFinishing();
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onStart() {
    }

    public void onRestart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** The back key: by default the screen closes. */
    public void onBackPressed() {
        finish();
    }

    public interface ActivityLifecycleCallbacks {
        void onActivityCreated(android.app.Activity activity, android.os.Bundle savedInstanceState);

        void onActivityStarted(android.app.Activity activity);

        void onActivityResumed(android.app.Activity activity);

        void onActivityPaused(android.app.Activity activity);

        void onActivityStopped(android.app.Activity activity);

        void onActivitySaveInstanceState(android.app.Activity activity, android.os.Bundle outState);

        void onActivityDestroyed(android.app.Activity activity);
    }
}
