/*
 * Every method here is a thin front: it builds a fresh options object from the manual flag, hands
 * it to the PluginInstallManager2 singleton for the app context, and returns that controller's
 * boolean unchanged. The overloads without the flag pass true. The installed version is the only
 * read that skips the controller; it comes from the plugin's cache entry.
 */
package com.baidu.searchbox.aps.center.install.api;

import android.content.Context;

import com.baidu.searchbox.aps.base.db.PluginCache;
import com.baidu.searchbox.aps.center.install.process.PluginInstallManager2;
import com.baidu.searchbox.aps.center.install.type.CancelType;
import com.baidu.searchbox.aps.center.install.type.InstallType;
import com.baidu.searchbox.aps.center.install.type.PauseType;
import com.baidu.searchbox.aps.center.install.type.PluginUninstallType;
import com.baidu.searchbox.aps.center.install.type.ResumeType;

/**
 * Installing and removing plugins, for the host and the plugin center: each call says whether
 * the user asked for it (manual; the default) or the app does it on its own, and is handed on to
 * the installation's state controller with the options that follow from that.
 */
public class PluginInstallManager {

    private static PluginInstallManager sInstance;

    private final Context appContext;

    private PluginInstallManager(Context context) {
        // Holds the application context so the singleton does not keep an activity alive; when
        // getApplicationContext returns null, the given context is kept instead.
        this.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Only the first caller's context is used; contexts passed later are ignored because the
     * instance already exists.
     */
    public static synchronized PluginInstallManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PluginInstallManager(context);
        }
        return sInstance;
    }

    /**
     * Looked up again on each call rather than kept in a field.
     */
    private PluginInstallManager2 installer() {
        return PluginInstallManager2.getInstance(appContext);
    }

    public boolean startInstall(String packageName, PluginInstallCallback callback) {
        return startInstall(packageName, true, callback);
    }

    /**
     * The flag picks both types together: true gives FRONT_INSTALL_PLUGIN with
     * MANUAL_RESUME_PLUGIN, false gives SILENT_INSTALL_PLUGIN with AUTO_RESUME_PLUGIN; the other
     * option fields keep their defaults.
     */
    public boolean startInstall(String packageName, boolean isManual, PluginInstallCallback callback) {
        PluginInstallOptions options = new PluginInstallOptions();
        options.installType = isManual ? InstallType.FRONT_INSTALL_PLUGIN : InstallType.SILENT_INSTALL_PLUGIN;
        options.resumeType = isManual ? ResumeType.MANUAL_RESUME_PLUGIN : ResumeType.AUTO_RESUME_PLUGIN;
        return installer().startInstall(packageName, options, callback);
    }

    public boolean pauseInstall(String packageName) {
        return pauseInstall(packageName, true);
    }

    /**
     * Only pauseType is set from the flag; the rest of the options keep their defaults.
     */
    public boolean pauseInstall(String packageName, boolean isManual) {
        PluginInstallOptions options = new PluginInstallOptions();
        options.pauseType = isManual ? PauseType.MANUAL_PAUSE_PLUGIN : PauseType.AUTO_PAUSE_PLUGIN;
        return installer().pauseInstall(packageName, options);
    }

    public boolean cancelInstall(String packageName) {
        return cancelInstall(packageName, true);
    }

    /**
     * Only cancelType is set from the flag; the rest of the options keep their defaults.
     */
    public boolean cancelInstall(String packageName, boolean isManual) {
        PluginInstallOptions options = new PluginInstallOptions();
        options.cancelType = isManual ? CancelType.MANUAL_CANCEL_PLUGIN : CancelType.AUTO_CANCEL_PLUGIN;
        return installer().cancelInstall(packageName, options);
    }

    public boolean uninstall(String packageName, PluginUninstallCallback callback) {
        return uninstall(packageName, true, callback);
    }

    public boolean uninstall(String packageName, boolean isManual, PluginUninstallCallback callback) {
        PluginUninstallOptions options = new PluginUninstallOptions();
        // CLEANUP_UNINSTALL_PLUGIN is never chosen here; only the manual and automatic kinds
        // follow from the flag.
        options.uninstallType = isManual ? PluginUninstallType.MANUAL_UNINSTALL_PLUGIN
                : PluginUninstallType.AUTO_UNINSTALL_PLUGIN;
        return installer().uninstallPlugin(packageName, options, callback);
    }

    public boolean addStateChangeListener(String packageName, PluginStateChangeListener listener) {
        // The returned boolean is whatever the controller reports for the registration.
        return installer().registerStateListener(packageName, listener);
    }

    public boolean removeStateChangeListener(String packageName, PluginStateChangeListener listener) {
        return installer().unregisterStateListener(packageName, listener);
    }

    /** The installed version of the plugin, -1 when it isn't installed. */
    public long getInstalledVersion(String packageName) {
        return PluginCache.getInstance(packageName).getInstallVersion(appContext);
    }

    /** How far a plugin's download has got (bytes), and its speed. */
    public static class DownloadProgressData {
        public String packageName;
        public long currentBytes;
        public long totalBytes;
        public long speed;

        public DownloadProgressData() {
        }

        /**
         * Copies all four fields, so the copy keeps its values when the source changes later.
         */
        public DownloadProgressData(DownloadProgressData other) {
            packageName = other.packageName;
            currentBytes = other.currentBytes;
            totalBytes = other.totalBytes;
            speed = other.speed;
        }
    }
}
