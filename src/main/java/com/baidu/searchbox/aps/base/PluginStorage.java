package com.baidu.searchbox.aps.base;

import android.content.Context;

import java.io.File;

/**
 * Where the plugin framework keeps its files in the host's private storage: downloaded plugin
 * APKs, and plugin icons.
 */
public class PluginStorage {

    private static final String DOWNLOAD_DIR = "aps_download";
    private static final String ICON_DIR = "aps_icon";

    public static File getDownloadDir(Context context) {
        return ensure(new File(context.getFilesDir(), DOWNLOAD_DIR));
    }

    /** Needs PluginManager.init first (the host's context). */
    public static File getIconDir() {
        return ensure(new File(PluginManager.getAppContext().getFilesDir(), ICON_DIR));
    }

    private static File ensure(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
