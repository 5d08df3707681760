package com.baidu.megapp.ma;

import android.app.Application;

/**
 * Application of a plugin loaded by the container. The container creates it, hands it the host's
 * application (the proxy) and the plugin's package name, then calls onCreate.
 */
public class MAApplication extends Application {

    private Application applicationProxy;
    private String targetPackageName;

    public Application getApplicationProxy() {
        return applicationProxy;
    }

    public void setApplicationProxy(Application applicationProxy) {
        this.applicationProxy = applicationProxy;
        // the plugin's application answers as a context through the host's
        attachBaseContext(applicationProxy);
    }

    public String getTargetPackageName() {
        return targetPackageName;
    }

    public void setTargetPackageName(String targetPackageName) {
        this.targetPackageName = targetPackageName;
    }
}
