package com.baidu.megapp.ma;

/**
 * Declared for the plugin framework; its members follow from what its callers use.
 */
public class MAActivity {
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
