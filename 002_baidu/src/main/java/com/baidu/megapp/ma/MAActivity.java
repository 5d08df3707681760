package com.baidu.megapp.ma;

/**
 * Base of a plugin's activities, run inside a host proxy activity.
 */
public class MAActivity {

    private static volatile ActivityLifecycleCallbacks sLifecycleCallbacks;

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
