package com.baidu.searchbox.aps.center.install.process;

/**
 * Follows the installation of a plugin (named by its package): the network check starting, each
 * state change, and the download's progress.
 */
public interface InstallListener {

    void onCheckNetStart(String sourcePackage);

    void onStateChangeBefore(String sourcePackage, int toStateCode);

    void onProgress(String sourcePackage, int current, int total, int speed);

    void onDownloadUpdate(String sourcePackage, int current, int total, int speed);
}
