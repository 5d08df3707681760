package com.baidu.megapp.pm;

/**
 * An installed plugin package as the plugin loader records it: its name and version, the APK it
 * runs from, the process it runs in, and the packages it exports to other plugins ("|"
 * separated).
 */
public class MAPackageInfo {
    public String packageName;
    public int versionCode;
    public String versionName;
    /** Process the plugin runs in (0 the host's main process). */
    public int processMode;
    public String srcApkPath;
    public String exportedPkg;
}
