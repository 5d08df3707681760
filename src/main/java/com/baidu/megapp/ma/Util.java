package com.baidu.megapp.ma;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.baidu.megapp.pm.MAPackageInfo;
import com.baidu.megapp.pm.MAPackageManager;

/**
 * Helpers for code that runs inside a plugin.
 */
public class Util {

    /**
     * Id of a resource of the host app (the app that loaded the plugin), e.g. an animation the
     * plugin uses for a transition into a host screen. Outside the container the plugin is its
     * own host.
     *
     * @param pluginPackage the calling plugin's package
     * @return the id, or 0 when the host has no such resource
     */
    public static int getHostResourcesId(Context context, String pluginPackage, String name, String type) {
        Context host = context.getApplicationContext();
        if (host instanceof MAApplication && ((MAApplication) host).getApplicationProxy() != null) {
            host = ((MAApplication) host).getApplicationProxy();
        }
        if (host == null) {
            host = context;
        }
        return host.getResources().getIdentifier(name, type, host.getPackageName());
    }

    /**
     * Whether the plugin runs in the plugin ("ext") process rather than the host's main process:
     * its installed record names a process mode other than 0. A package without a record runs in
     * the main process.
     */
    public static boolean isUseExt(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        MAPackageInfo info = MAPackageManager.getInstance(context).getPackageInfo(packageName);
        return info != null && info.processMode != 0;
    }

    /**
     * isUseExt for the plugin an intent goes to: the package of its target extra, else that of
     * its component.
     */
    public static boolean isUseExt(Context context, Intent intent) {
        if (intent == null) {
            return false;
        }
        String packageName = intent.getStringExtra("megapp_extra_target_pacakgename");
        if (TextUtils.isEmpty(packageName) && intent.getComponent() != null) {
            packageName = intent.getComponent().getPackageName();
        }
        return isUseExt(context, packageName);
    }
}
