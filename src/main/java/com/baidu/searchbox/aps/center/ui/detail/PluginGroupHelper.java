/*
 * Decides from a package's plugin group whether a plugin detail controller may be built, and
 * answers enabled and visible queries for the detail UI. Each public method looks the group up
 * through PluginGroupManager and tests its installed, download and update entries.
 */
package com.baidu.searchbox.aps.center.ui.detail;

import android.content.Context;

import com.baidu.searchbox.aps.base.manager.PluginGroupManager;
import com.baidu.searchbox.aps.base.manager.PluginGroupManager.PluginGroup;

public class PluginGroupHelper {

    /**
     * 从给定的插件Group上构造一个插件的详情控制器
     *
     * <p>安装、下载或更新插件中需有可用（enable 且非 needRemove）的插件，且有可见的插件</p>
     * 
     * @param packageName
     * @return 详情控制器，条件不满足时为 null
     */
    public static PluginDetailController getAvailablePlugin(Context context, String packageName) {
        PluginGroup group = PluginGroupManager.getPluginGroup(context, packageName);
        PluginDetailController detail;
        // The two tests may be met by different entries: a visible but disabled installed plugin
        // plus an enabled but invisible update plugin still yield a controller.
        if (hasEnabledPlugin(group) && hasVisiblePlugin(group)) {
            detail = new PluginDetailController(context, group);
        } else {
            detail = null;
        }
        return detail;
    }

    /**
     * True when any of the three entries exists and is visible; a null group gives false.
     */
    private static boolean hasVisiblePlugin(PluginGroup pluginGroup) {
        boolean ret = false;
        if (null != pluginGroup) {
            if (pluginGroup.installPlugin != null && pluginGroup.installPlugin.visible) {
                ret = true;
            } else if (pluginGroup.downloadPlugin != null && pluginGroup.downloadPlugin.visible) {
                ret = true;
            } else if (pluginGroup.updatePlugin != null && pluginGroup.updatePlugin.visible) {
                    ret = true;
            }
        }
        return ret;
    }

    public static boolean isPluginEnabled(Context ctx, String packageName) {
        PluginGroup group = PluginGroupManager.getPluginGroup(ctx, packageName);
        return hasEnabledPlugin(group);
    }

    /**
     * An entry counts only when it is enabled and not marked needRemove; one such entry among the
     * three is enough, and a null group gives false.
     */
    private static boolean hasEnabledPlugin(PluginGroup group) {
        boolean ret = false;
        if (null != group) {
            if (group.installPlugin != null && group.installPlugin.enable && !group.installPlugin
                    .needRemove) {
                ret = true;
            } else if (group.downloadPlugin != null && group.downloadPlugin.enable && !group
                    .downloadPlugin.needRemove) {
                ret = true;
            } else if (group.updatePlugin != null && group.updatePlugin.enable && !group
                    .updatePlugin.needRemove) {
                    ret = true;
            }
        }
        return ret;
    }

    public static boolean isPluginVisible(Context ctx, String packageName) {
        PluginGroup group = PluginGroupManager.getPluginGroup(ctx, packageName);
        return hasVisiblePlugin(group);
    }

}
