/*
 * Handles pause commands: actions 10, 11 and 12 are forwarded to the manager's dispatchCommand
 * after condition 2 is checked, and if it fails, event 41 goes to handleEvent instead.
 */
package com.baidu.searchbox.aps.center.install.action;

import com.baidu.searchbox.aps.center.install.manager.InstallCondition;
import com.baidu.searchbox.aps.center.install.manager.PluginInstallManager2;

/**
 * 插件暂停命令处理类
 */
public class PauseActionHandler extends InstallAction {
    /**
     * @param manager 安装类
     * @param condition 行为的限制集合
     */
    public PauseActionHandler(PluginInstallManager2 manager, InstallCondition condition) {
        super(manager, condition);
    }
    /**
     * 按照指定方式去处理，限制条件2不满足时转为命令41
     */
    @Override
    public void dispatch(int action, int... cmds) {
        PluginInstallManager2 pluginInfo = getManager();
        if (pluginInfo != null) {
            InstallCondition condition = getCondition();
            // Condition 2 holds only while the plugin group has a download plugin. Example:
            // dispatch(12) with none fails the check, so handleEvent(41, cmds) runs. A null
            // condition skips this.
            if (condition != null && !condition.checkCondition(2)) {
                action = 41;
            }
            switch (action) {
                case 10:
                case 11:
                case 12:
                    pluginInfo.dispatchCommand(action, cmds);
                    break;
                case 41:
                    pluginInfo.handleEvent(action, cmds);
                    break;
            }
        }
    }
}
