/*
 * Reads facts about the running app from the package manager: a meta-data string, the label,
 * versionName and versionCode. Each is looked up by the context's own package name, and a failed
 * lookup is logged and turned into a default value rather than thrown.
 */
package com.baidu.hi.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ApplicationInfoUtil {

    public static String getMetaDataString(Context context, String key, String def) {
        String data = def;

        // def is returned when the package lookup fails, when the manifest declares no meta-data,
        // or when Bundle.getString finds no String under key.
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().
                    getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null && applicationInfo.metaData != null) {
                data = applicationInfo.metaData.getString(key, data);
            } else {
                LogUtil.e("ApplicationInfoUtil", "applicationInfo.metaData is null");
            }

        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("ApplicationInfoUtil", "getMetaDataString", e);
        }

        return data;
    }

    public static String getAppName(Context context) {
        // labelRes is 0 when the label is not a string resource, and getString(0) then throws
        // Resources.NotFoundException, so the label must be declared as a resource.
        int labelRes = context.getApplicationInfo().labelRes;
        return context.getString(labelRes);
    }

    /**
     * versionName of this package; "" when the package lookup fails
     */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A package without a versionName also yields "", not null.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("ApplicationInfoUtil", "getVersionName", e);
            return "";
        }
    }

    /**
     * versionCode of this package; 0 when the package lookup fails
     */
    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("ApplicationInfoUtil", "getVersionCode", e);
            return 0;
        }
    }
}
