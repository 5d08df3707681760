/*
 * Enumerates whether a plugin is installed in the foreground or silently.
 */
package com.baidu.searchbox.aps.center.install.type;

public enum InstallType {
    // 前台安装
    FRONT_INSTALL_PLUGIN,
    // 静默安装
    SILENT_INSTALL_PLUGIN
}
