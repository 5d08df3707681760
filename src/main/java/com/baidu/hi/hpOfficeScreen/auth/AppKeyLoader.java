package com.baidu.hi.hpOfficeScreen.auth;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the cast SDK key from the application's meta-data in the manifest.
 */
public class AppKeyLoader {

    /**
     * @param name meta-data name, e.g. "hp_app_key"
     * @return the value, or null when the entry is absent or the package can't be read
     */
    public static String getAppKey(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null) {
                return null;
            }
            Object value = metaData.get(name);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
