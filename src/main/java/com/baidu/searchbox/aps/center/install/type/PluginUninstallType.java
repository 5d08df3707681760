/*
 * Kinds of uninstall, carried in the options of an uninstall request.
 */
package com.baidu.searchbox.aps.center.install.type;

public enum PluginUninstallType {
    // 自动卸载
    AUTO_UNINSTALL_PLUGIN,
    // 手动卸载
    MANUAL_UNINSTALL_PLUGIN,
    // 清理卸载
    CLEANUP_UNINSTALL_PLUGIN
}
