package com.baidu.searchbox.aps.center.install.api;

/**
 * Starts, pauses, cancels and removes plugin installations, and reports their progress.
 */
public class PluginInstallManager {
    /** How far a plugin's download has got (bytes), and its speed. */
    public static class DownloadProgressData {
        public String packageName;
        public long currentBytes;
        public long totalBytes;
        public long speed;

        public DownloadProgressData() {
        }

        public DownloadProgressData(DownloadProgressData other) {
            packageName = other.packageName;
            currentBytes = other.currentBytes;
            totalBytes = other.totalBytes;
            speed = other.speed;
        }
    }
}
