package com.baidu.searchbox.aps.base;

/**
 * One plugin as the plugin center knows it: what the server list or the preset file says about
 * it, keyed by its package name.
 */
public class Plugin {

    private final String packageName;

    public String name;
    public String description;
    public String iconUrl;
    /** Group of the plugin in the center's list: 1, 2 or 3. */
    public int type;
    /** Version of the APK, and the version offered as an update (0 when there is none). */
    public long version;
    public long updateVersion;
    public String downloadUrl;
    public String patchUrl;
    public String patchMd5;
    public String fullApkMd5;
    public String apkSize;
    public String signature;
    public String behavior;
    public String installTip;
    public String invokeMethods;
    /** Packages this plugin needs first, as the server gives them. */
    public String dependence;
    public String cmdList;
    public int maxCache;
    public boolean enable;
    public boolean removable;
    public boolean visible;
    public boolean accessable;
    public boolean realtimeUpload;
    public boolean broken;
    public boolean needRemove;

    public Plugin(String packageName) {
        this.packageName = packageName;
    }

    /** A copy of another plugin's fields. */
    public Plugin(Plugin other) {
        this(other.packageName);
        name = other.name;
        description = other.description;
        iconUrl = other.iconUrl;
        type = other.type;
        version = other.version;
        updateVersion = other.updateVersion;
        downloadUrl = other.downloadUrl;
        patchUrl = other.patchUrl;
        patchMd5 = other.patchMd5;
        fullApkMd5 = other.fullApkMd5;
        apkSize = other.apkSize;
        signature = other.signature;
        behavior = other.behavior;
        installTip = other.installTip;
        invokeMethods = other.invokeMethods;
        dependence = other.dependence;
        cmdList = other.cmdList;
        maxCache = other.maxCache;
        enable = other.enable;
        removable = other.removable;
        visible = other.visible;
        accessable = other.accessable;
        realtimeUpload = other.realtimeUpload;
        broken = other.broken;
        needRemove = other.needRemove;
    }

    public String getPackageName() {
        return packageName;
    }
}
