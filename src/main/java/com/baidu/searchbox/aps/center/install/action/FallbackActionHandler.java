/*
 * Handles fallback commands without consulting its condition. Only actions 40 to 45 reach the
 * manager's dispatchCommand, and any other value, or a null manager, does nothing.
 */
package com.baidu.searchbox.aps.center.install.action;

import com.baidu.searchbox.aps.center.install.manager.InstallCondition;
import com.baidu.searchbox.aps.center.install.manager.PluginInstallManager2;

/**
 *兜底命令的处理类，不检查限制条件
 *
 */
public class FallbackActionHandler extends InstallAction {
    /**
     * @param manager 安装的管理类
     * @param condition 行为的限制集合
     */
    public FallbackActionHandler(PluginInstallManager2 manager, InstallCondition condition) {
        super(manager, condition);
    }

    /**
     * 按照指定方式去处理
     */
    @Override
    public void dispatch(int action, int... cmds) {
        PluginInstallManager2 pluginInfo = getManager();
        if (pluginInfo != null) {
            // The range 40 to 45 covers the codes 41 to 44 that the other handlers substitute when
            // their condition fails. Here those codes go to dispatchCommand, not handleEvent.
            switch(action) {
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                    pluginInfo.dispatchCommand(action, cmds);
                    break;
            }
        }
    }
}
