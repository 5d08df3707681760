package com.baidu.megapp.ma;

import android.content.Context;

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
}
