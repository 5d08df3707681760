/*
 * Plugin extended with the server-only fields minVersion, disable and force, filled in by
 * PluginActionTaskHelper.parsePlugin.
 */
package com.baidu.searchbox.aps.net;

import com.baidu.searchbox.aps.base.Plugin;

public class PluginNetData extends Plugin {

    /**
     * 最小版本
     */
    public long minVersion;
    /**
     * 禁用版本，如果插件版本与禁用版本一致，插件禁用
     */
    public String disable;

    /**
     * 是否强制升级
     */
    public boolean force;

    public PluginNetData(String packageName){
        super(packageName);
    }
}
