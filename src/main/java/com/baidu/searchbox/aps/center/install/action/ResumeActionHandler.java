/*
 * Handles resume commands: actions 30 and 31 go to the manager's dispatchCommand once condition 4
 * passes, otherwise event 43 goes to handleEvent. Other values and a null manager are ignored.
 */
package com.baidu.searchbox.aps.center.install.action;

import com.baidu.searchbox.aps.center.install.manager.InstallCondition;
import com.baidu.searchbox.aps.center.install.manager.PluginInstallManager2;

/**
 *恢复下载命令的处理类
 */
public class ResumeActionHandler extends InstallAction {
    /**
     * @param manager 安装的管理类
     * @param condition 行为的限制集合
     */
    public ResumeActionHandler(PluginInstallManager2 manager, InstallCondition condition) {
        super(manager, condition);
    }

    /**
     * 按照指定方式去处理，限制条件4不满足时转为命令43
     */
    @Override
    public void dispatch(int action, int... cmds) {
        PluginInstallManager2 pluginInfo = getManager();
        if (pluginInfo != null) {
            InstallCondition condition = getCondition();
            // The rewrite replaces the incoming action whatever it was, so even an unhandled value
            // such as 99 becomes 43 and is delivered when the check fails.
            if (condition != null && !condition.checkCondition(4)) {
                action = 43;
            }
            switch (action) {
                case 30:
                case 31:
                    pluginInfo.dispatchCommand(action, cmds);
                    break;
                case 43:
                    pluginInfo.handleEvent(action, cmds);
                    break;
            }
        }
    }
}
