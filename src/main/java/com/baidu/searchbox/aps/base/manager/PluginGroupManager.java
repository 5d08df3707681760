/*
 * Groups plugin records from PluginControl by package name. Each record goes into one of three
 * PluginGroup slots by its type code: 1 for install, 2 for download, 3 for update.
 * getAllPluginGroup builds a map over every stored record, and getPluginGroup builds one group for
 * a single package. getPluginByType reads one slot out of that group. The class keeps no state, so
 * each call queries PluginControl again.
 */
package com.baidu.searchbox.aps.base.manager;

import android.content.Context;

import com.baidu.searchbox.aps.base.Plugin;
import com.baidu.searchbox.aps.base.db.PluginControl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  插件组件的管理类， 方便内部做插件状态相关的处理
 */
public class PluginGroupManager {
    
    private static final String TAG = "PluginGroupManager";
    
    /**
     * Private, so the class is used only through its static methods.
     */
    private PluginGroupManager() {
    }
    
    /**
     * 同一个包名对应的安装、下载、更新三种状态的Plugin对象
     */
    public static class PluginGroup{
        /**
         * Each slot holds at most one record. When several records share a package and type, the
         * last one iterated wins. A slot with no matching record stays null.
         */
        public Plugin installPlugin;
        public Plugin downloadPlugin;
        public Plugin updatePlugin;
    }
    
    /**
     * 返回按包名分组的所有Plugin对象
     * @return 查询结果为null时返回null
     */
    public static Map<String, PluginGroup> getAllPluginGroup(Context context) {
        List<Plugin> plugins = PluginControl.getInstance(context).queryAllPlugin();
        // Stays null when the query returns null, so callers must tell that apart from an empty
        // map, which an empty list produces.
        Map<String, PluginGroup> pluginMap = null;
        if(plugins != null) {
            pluginMap = new HashMap<String, PluginGroup>();
            for (Plugin plugin : plugins) {
                if(plugin != null) {
                    String packagename = plugin.getPackageName();
                    PluginGroup group;
                    // A group is created the first time a package name appears, even when the
                    // record's type is not 1, 2 or 3. Such a package therefore maps to a group
                    // whose slots are all null. A null package name is a valid HashMap key and
                    // gets its own group.
                    if(pluginMap.containsKey(packagename)){
                        group = pluginMap.get(packagename);
                    } else {
                        group = new PluginGroup();
                        pluginMap.put(packagename, group);
                    }
                    if(plugin.type == 1) {
                        group.installPlugin = plugin;
                    } else if(plugin.type == 2) {
                        group.downloadPlugin = plugin;
                    } else if (plugin.type == 3) {
                        group.updatePlugin = plugin;
                    }
                }
            }
        }
        return pluginMap;
    }
    
    /**
     * 查询 plugin对象
     * @param packagename
     * @param type  1:安装 2:下载 3:更新
     * @return Plugin
     */
    public static Plugin getPluginByType(Context context, String packagename, int type){
        // getPluginGroup never returns null, so no check is needed. A package with no records
        // yields null for every type.
        PluginGroup pluginGroup = getPluginGroup(context, packagename);
        Plugin resultPlugin = null;
        // Any type other than 1, 2 or 3 falls through and returns null.
        if(type == 1) {
            resultPlugin = pluginGroup.installPlugin;
        } else if(type == 2) {
            resultPlugin = pluginGroup.downloadPlugin;
        } else if (type == 3) {
            resultPlugin = pluginGroup.updatePlugin;
        }
        return resultPlugin;
    }
    
    /**
     * 查询某个包名对应的PluginGroup
     * @param packagename
     * @return PluginGroup
     */
    public static PluginGroup getPluginGroup(Context context, String packagename){
        List<Plugin> plugins = PluginControl.getInstance(context).queryPlugin(packagename);
        // Created before the query result is checked, so a null or empty result still returns an
        // empty group rather than null.
        PluginGroup group = new PluginGroup();
        if(plugins != null) {
            for (Plugin plugin : plugins) {
                if(plugin != null) {
                    if(plugin.type == 1) {
                        group.installPlugin = plugin;
                    } else if(plugin.type == 2) {
                        group.downloadPlugin = plugin;
                    } else if (plugin.type == 3) {
                        group.updatePlugin = plugin;
                    }
                }
            }
        }
        return group;
    }
    
}
