package com.baidu.hi.plugin.download;

/**
 * One plugin download in PluginDownloadQueue, keyed by its package name: the title shown in its
 * notification, the notification's id, its state and how far it has got.
 */
public class PluginDownloadInfo {

    private final String packageName;
    private String pluginName;
    private int notificationId;
    private int currentStatus;
    private long currentSize;
    private long totalSize;

    public PluginDownloadInfo(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public int getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(int currentStatus) {
        this.currentStatus = currentStatus;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }
}
