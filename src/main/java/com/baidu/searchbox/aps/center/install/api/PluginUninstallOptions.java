package com.baidu.searchbox.aps.center.install.api;

import com.baidu.searchbox.aps.center.install.type.PluginUninstallType;

/**
 * 卸载配置类，可对插件的卸载行为进行配置
 */
public class PluginUninstallOptions {
    // 卸载配置 默认自动卸载
    public PluginUninstallType uninstallType = PluginUninstallType.AUTO_UNINSTALL_PLUGIN;
}
