/*
 * Handles cancel commands: dispatch forwards commands 20 and 21 to the manager after checking
 * condition 3, and when that check fails it sends event 42 to handleEvent instead.
 */
package com.baidu.searchbox.aps.center.install.action;

import com.baidu.searchbox.aps.center.install.manager.InstallCondition;
import com.baidu.searchbox.aps.center.install.manager.PluginInstallManager2;

/**
 * 插件取消命令的处理类
 *
 */
public class CancelActionHandler extends InstallAction {
    /**
     * @param manager 安装的管理类
     * @param condition 行为的限制集合
     */
    public CancelActionHandler(PluginInstallManager2 manager, InstallCondition condition) {
        super(manager, condition);
    }

    /**
     * 按照指定方式去处理，限制条件3不满足时转为命令42
     */
    @Override
    public void dispatch(int action, int... cmds) {
        PluginInstallManager2 pluginInfo = getManager();
        if (pluginInfo != null) {
            InstallCondition condition = getCondition();
            // A null condition skips the check. Example: dispatch(20) while the plugin group has
            // no download plugin fails condition 3, so handleEvent(42, cmds) runs instead of
            // dispatchCommand(20, cmds).
            if (condition != null && !condition.checkCondition(3)) {
                action = 42;
            }
            // Other action values are ignored without error.
            switch (action) {
                case 20:
                case 21:
                    pluginInfo.dispatchCommand(action, cmds);
                    break;
                case 42:
                    pluginInfo.handleEvent(action, cmds);
                    break;
            }
        }
    }
}
