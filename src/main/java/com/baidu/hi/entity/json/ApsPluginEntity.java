package com.baidu.hi.entity.json;

import com.baidu.searchbox.plugin.api.InvokeCallback;

/**
 * A call into a plugin: the plugin package, its method and parameter, where the answer goes, and
 * how the calling page behaves around installing it.
 */
public class ApsPluginEntity {

    private String packageName;

    private String methodName;

    private String pluginParam;

    private InvokeCallback callback;

    /** ask before downloading the plugin */
    private boolean alert = true;

    /** finish the calling activity when the install is cancelled */
    private boolean cancelFinish = true;

    /** finish the calling activity once the plugin is installed */
    private boolean installedFinish = true;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getPluginParam() {
        return pluginParam;
    }

    public void setPluginParam(String pluginParam) {
        this.pluginParam = pluginParam;
    }

    public InvokeCallback getCallback() {
        return callback;
    }

    public void setCallback(InvokeCallback callback) {
        this.callback = callback;
    }

    public boolean isAlert() {
        return alert;
    }

    public void setAlert(boolean alert) {
        this.alert = alert;
    }

    public boolean isCancelFinish() {
        return cancelFinish;
    }

    public void setCancelFinish(boolean cancelFinish) {
        this.cancelFinish = cancelFinish;
    }

    public boolean isInstalledFinish() {
        return installedFinish;
    }

    public void setInstalledFinish(boolean installedFinish) {
        this.installedFinish = installedFinish;
    }
}
