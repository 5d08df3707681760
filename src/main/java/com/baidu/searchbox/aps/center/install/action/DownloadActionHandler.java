/*
 * Handles download commands: actions 0 to 8 go straight to the manager's dispatchCommand, unless
 * condition 1 fails, in which case the action becomes event 44 and goes to handleEvent.
 */
package com.baidu.searchbox.aps.center.install.action;

import com.baidu.searchbox.aps.center.install.manager.InstallCondition;
import com.baidu.searchbox.aps.center.install.manager.PluginInstallManager2;

/**
 * 插件下载命令处理类
 *
 */
public class DownloadActionHandler extends InstallAction {
    /**
     * @param manager 安装类
     * @param condition 行为的限制集合
     */
    public DownloadActionHandler(PluginInstallManager2 manager, InstallCondition condition) {
        super(manager, condition);
    }
    /**
     * 按照指定方式去处理，限制条件1不满足时转为命令44
     */
    @Override
    public void dispatch(int action, int... cmds) {
        PluginInstallManager2 pluginInfo = getManager();
        if (pluginInfo != null) {
            InstallCondition condition = getCondition();
            // Condition 1 is isNetworkAllowed in InstallCondition, which returns true, so with the
            // conditions shown this rewrite does not happen. A null condition skips the check.
            if (condition != null && !condition.checkCondition(1)) {
                action = 44;
            }
            // Values outside 0 to 8 and 44 are dropped silently.
            switch (action) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    pluginInfo.dispatchCommand(action, cmds);
                    break;
                case 44:
                    pluginInfo.handleEvent(action, cmds);
                    break;
            }
        }

    }
}
